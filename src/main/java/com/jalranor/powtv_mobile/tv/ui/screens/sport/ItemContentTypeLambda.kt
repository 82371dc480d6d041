/*
 * Turns a list index into the content type that contentType returns for the event at that index.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.sport

import com.jalranor.powtv_mobile.data.sport.SportEvenement

private class ItemContentTypeLambda(
    private val contentType: (SportEvenement) -> Any?,
    private val items: List<SportEvenement>
) : (Int) -> Any? { override fun invoke(index: Int) = contentType(items[index]) }

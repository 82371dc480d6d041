/*
 * Turns a list index into the key that key returns for the event at that index.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.sport

import com.jalranor.powtv_mobile.data.sport.SportEvenement

private class ItemKeyLambda(
    private val key: (SportEvenement) -> Any,
    private val items: List<SportEvenement>
) : (Int) -> Any { override fun invoke(index: Int) = key(items[index]) }

/*
 * Maps an index to contentType of the item at that index in items.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.details

@Suppress("unused")
private class ContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}

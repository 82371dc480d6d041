/*
 * Maps an index to the key computed for the item at that index.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.details

@Suppress("unused")
private class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}

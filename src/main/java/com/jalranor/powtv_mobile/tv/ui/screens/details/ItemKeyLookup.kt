package com.jalranor.powtv_mobile.tv.ui.screens.details

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Maps a list index to the key of the item at that index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

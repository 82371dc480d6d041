/*
 * Maps a list index to the key computed for the item there.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

class ItemKeyMapper2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

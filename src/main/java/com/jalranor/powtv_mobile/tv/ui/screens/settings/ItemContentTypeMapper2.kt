/*
 * Maps a list index to the contentType result for the item at that index.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

class ItemContentTypeMapper2(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}

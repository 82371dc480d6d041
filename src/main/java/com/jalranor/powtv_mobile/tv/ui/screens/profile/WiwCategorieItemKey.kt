/*
 * Adapts an (index, item) key function to the index-only form by reading items[index].
 */
package com.jalranor.powtv_mobile.tv.ui.screens.profile

class WiwCategorieItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

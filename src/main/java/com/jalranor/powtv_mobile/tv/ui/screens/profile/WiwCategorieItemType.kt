/*
 * Returns null as the content type for every index, after reading items[index].
 */
package com.jalranor.powtv_mobile.tv.ui.screens.profile

class WiwCategorieItemType(
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

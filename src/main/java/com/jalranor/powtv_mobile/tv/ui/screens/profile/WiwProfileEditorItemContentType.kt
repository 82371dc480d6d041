/*
 * Grid content-type callback that reads items[index] and then returns null for every index.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.profile

public class WiwProfileEditorItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

/*
 * A function object that ignores its argument and always returns null.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

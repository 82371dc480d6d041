package com.jalranor.powtv_mobile.tv.ui.screens.details

/**
 * Key function that returns null for every item.
 */
private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

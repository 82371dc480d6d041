package com.jalranor.powtv_mobile.tv.ui.screens.details

/** Returns null for every item. */
@Suppress("unused")
private object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored, and the Nothing? type allows only null.
     */
    override fun invoke(p1: Any?): Nothing? = null
}

package com.jalranor.powtv_mobile.tv.ui.screens.search

/**
 * Clé stable de l'élément à l'index donné, via la fonction [key] et les items fournis.
 */
internal class TvSearchScreenIndexedItemKey(private val key: (Int, Any) -> Any, private val items: List<Any>) : Function1<Int, Any> {
    /**
     * key receives both index and item; index must lie within items.
     */
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}

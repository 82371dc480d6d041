package com.jalranor.powtv_mobile.tv.ui.screens.search

/**
 * Clé des éléments : identifiant stable de l'élément calculé par [key].
 */
internal class TvSearchScreenItemKey(private val key: (Any) -> Any, private val items: List<Any>) : Function1<Int, Any> {
    /**
     * Delegates to key with the item at index; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}

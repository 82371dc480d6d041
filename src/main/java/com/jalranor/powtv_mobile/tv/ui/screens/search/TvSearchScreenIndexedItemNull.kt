package com.jalranor.powtv_mobile.tv.ui.screens.search

/**
 * Type de contenu par défaut des éléments indexés : aucun.
 */
internal class TvSearchScreenIndexedItemNull(private val items: List<Any>) : Function1<Int, Any?> {
    /**
     * Always returns null, but reading items[index] still throws for invalid indices.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

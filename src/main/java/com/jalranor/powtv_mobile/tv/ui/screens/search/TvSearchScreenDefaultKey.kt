package com.jalranor.powtv_mobile.tv.ui.screens.search

/**
 * Type de contenu par défaut des éléments : aucun.
 */
internal object TvSearchScreenDefaultKey : Function1<Any?, Any?> {
    /**
     * Returns null for every item, so no content type is set.
     */
    override fun invoke(item: Any?): Any? = null
}

package com.jalranor.powtv_mobile.tv.ui.screens.search

/**
 * Type de contenu des éléments, utilisé par Compose pour recycler les compositions.
 */
internal class TvSearchScreenItemContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : Function1<Int, Any?> {
    /**
     * Index must lie within items, otherwise IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}

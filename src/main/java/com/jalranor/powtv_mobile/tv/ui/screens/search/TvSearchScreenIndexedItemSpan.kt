/*
 * Adapts a span function that takes (scope, index, item) into the (scope, index) form a lazy grid
 * asks for, looking up the item in items by its index.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Calcule l'étendue (nombre de colonnes) d'un élément.
 */
internal class TvSearchScreenIndexedItemSpan(private val span: (LazyGridItemSpanScope, Int, Any) -> GridItemSpan, private val items: List<Any>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The index must lie within items; otherwise the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(lazyGridItemSpanScope: LazyGridItemSpanScope, index: Int): GridItemSpan = span.invoke(lazyGridItemSpanScope, index, items[index])
}

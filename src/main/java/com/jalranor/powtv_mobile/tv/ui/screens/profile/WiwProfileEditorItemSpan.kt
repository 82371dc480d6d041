/*
 * Adapts a span function that also needs the grid element into the (scope, index) form the lazy
 * grid calls. It looks the element up in items by the same index.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.profile

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

public class WiwProfileEditorItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Any) -> GridItemSpan,
    private val items: List<Any>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The item at [index] is passed to span with it.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An index outside items throws here, before span is called.
        return span(scope, index, items[index])
    }
}

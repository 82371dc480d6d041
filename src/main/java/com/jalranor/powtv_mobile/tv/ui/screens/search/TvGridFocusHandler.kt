package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class TvGridFocusHandler(
    private val etatGrille: LazyGridState,
    private val porteeGrille: CoroutineScope,
    private val index: Int
) : (FocusState) -> Unit {
    override fun invoke(f: FocusState) {
        if (f.isFocused) {
            // Ne scroll en haut que si cette carte est sur la premiere ligne — sinon laisse naturel.
            val visible = etatGrille.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
            if (visible != null && visible.row == 0) {
                // Runs asynchronously, so the focus callback returns before the animation ends.
                porteeGrille.launch { etatGrille.animateScrollToItem(0) }
            }
        }
    }
}

package com.jalranor.powtv_mobile.tv.ui.screens.series

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.ui.viewmodel.SeriesViewModel

/**
 * Clic sur une affiche : l'index est gardé pour y rendre le focus au retour, et la position de la
 * grille est mémorisée pour la catégorie [selectedCategory] avant l'ouverture.
 */
internal class TvSeriesItemClick(
    private val index: Int,
    private val viewModel: SeriesViewModel,
    private val gridState: LazyGridState,
    private val onOpenSeries: (PlaylistItem) -> Unit,
    private val item: PlaylistItem,
    private val lastClickedItemIndex: MutableState<Int>,
    private val selectedCategory: State<String>,
) : () -> Unit {
    override fun invoke() {
        lastClickedItemIndex.value = index
        if (viewModel.selectedCategory.value == selectedCategory.value) {
            viewModel.saveScrollPositionImmediate(gridState.firstVisibleItemIndex, gridState.firstVisibleItemScrollOffset)
        }
        onOpenSeries(item)
    }
}

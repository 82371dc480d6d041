/*
 * Shows one series poster in the grid as a TvPosterCard and links its focus and click handling to
 * state shared with the rest of the grid. The card compares its index with lastClickedItemIndex
 * and with the grid's first visible index to decide which focus requesters to attach. Cards whose
 * index is a multiple of 4 also get a key preview handler built from onFocusSelectedCategory. That
 * handler is remembered for as long as the callback stays the same.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.series

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.etiquetteMedia
import com.jalranor.powtv_mobile.tv.ui.components.TvPosterCard
import com.jalranor.powtv_mobile.ui.viewmodel.SeriesViewModel

/**
 * Affiche d'une série dans la grille de 4 colonnes. La première affiche visible porte
 * [focusRequester] (cible de droite depuis les catégories), la dernière cliquée
 * [clickedItemFocusRequester] ; quand c'est la même, elle porte les deux.
 */
@Composable
internal fun TvSeriesGridItem(
    index: Int,
    item: PlaylistItem,
    onOpenSeries: (Int) -> Unit,
    onFocusSelectedCategory: () -> Unit,
    focusRequester: FocusRequester,
    clickedItemFocusRequester: FocusRequester,
    lastClickedItemIndex: Int,
    onLastClickedItemIndexChange: (Int) -> Unit,
    model: SeriesViewModel,
    selectedCategory: String,
    gridState: LazyGridState,
    playbackProgress: Map<Int, Float>,
) {
    TvPosterCard(
        title = item.name,
        imageUrl = item.logoUrl,
        modifier = Modifier
            .fillMaxWidth()
            .then(
                when (index) {
                    // The when branches are tested in order, so a card that is both last clicked
                    // and first visible always stops here. This branch therefore adds
                    // focusRequester itself, because the next branch is never reached for that
                    // card. For example, lastClickedItemIndex 0 and firstVisibleItemIndex 0 give
                    // card 0 both requesters.
                    lastClickedItemIndex -> Modifier.focusRequester(clickedItemFocusRequester).then(if (index == gridState.firstVisibleItemIndex) Modifier.focusRequester(focusRequester) else Modifier)
                    gridState.firstVisibleItemIndex -> Modifier.focusRequester(focusRequester)
                    else -> Modifier
                }
            )
            .then(
                if (index % 4 == 0) Modifier.onPreviewKeyEvent(remember(onFocusSelectedCategory) { FocusPreviewKeyHandler(onFocusSelectedCategory) })
                else Modifier
            ),
        progress = playbackProgress[item.localId],
        tmdbId = item.tmdbId,
        badge = etiquetteMedia(item.name, item.groupTitle, item.language),
        onClick = {
            onLastClickedItemIndexChange(index)
            if (model.selectedCategory.value == selectedCategory) {
                // The position is saved only while the model's category still equals the one this
                // grid was composed for. This keeps the saved index and offset tied to the grid
                // they were read from. The save runs before onOpenSeries, while gridState still
                // describes this grid.
                model.saveScrollPositionImmediate(gridState.firstVisibleItemIndex, gridState.firstVisibleItemScrollOffset)
            }
            onOpenSeries(item.localId)
        },
    )
}

/*
 * Renders one series poster in a lazy grid. invoke reads the item at the given index, takes its
 * logo, name, tmdbId, playback progress and media badge, and passes them to TvPosterCard. The
 * card's modifier adds focus wiring: index 0 gets firstItemFocusRequester, and the index equal to
 * lastClickedItemIndex gets clickedItemFocusRequester. Every fourth index also gets a key preview
 * handler built on focusSelectedCategory. Clicks go to a remembered TvSeriesItemClick built from
 * the index, view model, grid state and shared state holders.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.series

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent

import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.etiquetteMedia
import com.jalranor.powtv_mobile.tv.ui.components.TvPosterCard
import com.jalranor.powtv_mobile.ui.viewmodel.SeriesViewModel

// Contenu visuel d'une affiche de série TV : rendu, focus clavier et clic.
internal class TvSeriesItemContent(
    private val items: List<PlaylistItem>,
    private val focusSelectedCategory: () -> Unit,
    private val firstItemFocusRequester: FocusRequester,
    private val clickedItemFocusRequester: FocusRequester,
    private val lastClickedItemIndex: MutableState<Int>,
    private val viewModel: SeriesViewModel,
    private val selectedCategory: State<String>,
    private val gridState: LazyGridState,
    private val onOpenSeries: (PlaylistItem) -> Unit,
    private val playbackProgress: State<Map<Int, Float>>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, indexSérie: Int) {
        // indexSérie must be inside items, otherwise the lookup throws.
        val item = items[indexSérie]
        val logo = item.logoUrl
        val titre = item.name
        val tmdbId = item.tmdbId
        // Progress is looked up by the item's localId. A series with no entry yields null, which
        // goes to the card as is.
        val progression = playbackProgress.value[item.localId]
        val badge = etiquetteMedia(item.name, item.groupTitle, item.language)
        // Les éléments en début de ligne peuvent renvoyer le focus vers la catégorie sélectionnée.
        val focusClavier = if (indexSérie % 4 == 0) {
            // The handler is remembered, keyed on focusSelectedCategory, so recomposition reuses
            // it until that callback changes; indices 0, 4 and 8 get it, 5 does not.
            Modifier.onPreviewKeyEvent(remember(focusSelectedCategory) {
                FocusPreviewKeyHandler(focusSelectedCategory)
            })
        } else Modifier
        TvPosterCard(
            title = titre,
            imageUrl = logo,
            modifier = Modifier
                .fillMaxWidth()
                .then(focusClavier)
                .then(if (indexSérie == 0) Modifier.focusRequester(firstItemFocusRequester) else Modifier)
                .then(if (indexSérie == lastClickedItemIndex.value) Modifier.focusRequester(clickedItemFocusRequester) else Modifier),
            progress = progression,
            tmdbId = tmdbId,
            badge = badge,
            onClick = remember(indexSérie, viewModel, gridState, onOpenSeries, item, lastClickedItemIndex, selectedCategory) {
                TvSeriesItemClick(indexSérie, viewModel, gridState, onOpenSeries, item, lastClickedItemIndex, selectedCategory)
            }
        )
    }
}

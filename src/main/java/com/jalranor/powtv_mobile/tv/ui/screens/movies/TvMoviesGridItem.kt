/*
 * Renders one movie poster in a four-column TV grid and wires remote-control focus and clicks
 * around TvPosterCard. The card's modifier chains three conditional pieces: a left-arrow handler
 * for first-column cards, the grid's initial focus target at index 0, and a focus target on
 * whichever index was clicked last. A click stores its index in lastClickedItemIndex before
 * opening the movie, so the caller can later request clickedItemFocusRequester and put focus back
 * on that card.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.movies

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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.etiquetteMedia
import com.jalranor.powtv_mobile.tv.ui.components.TvPosterCard
import com.jalranor.powtv_mobile.ui.viewmodel.MoviesViewModel

@Composable
internal fun TvMoviesGridItem(
    scope: LazyGridItemScope,
    index: Int,
    items: List<PlaylistItem>,
    focusSelectedCategory: () -> Unit,
    firstItemFocusRequester: FocusRequester,
    clickedItemFocusRequester: FocusRequester,
    lastClickedItemIndex: MutableState<Int>,
    viewModel: MoviesViewModel,
    selectedCategory: State<String>,
    gridState: LazyGridState,
    onOpenMovie: (PlaylistItem) -> Unit,
    playbackProgress: State<Map<Int, Float>>,
) {
    // The caller must pass an index inside items; an out-of-range index throws here.
    val item = items[index]
    val title = item.name
    val logoUrl = item.logoUrl
    val tmdbId = item.tmdbId
    // Progress is looked up by localId; with no entry it is null, and null is passed to the card
    // unchanged.
    val progress = playbackProgress.value[item.localId]
    // The badge comes from etiquetteMedia applied to the name, group title and language.
    val tag = etiquetteMedia(item.name, item.groupTitle, item.language)
    TvPosterCard(
        title = title,
        imageUrl = logoUrl,
        modifier = Modifier
            .fillMaxWidth()
            .then(
                // Flecha izquierda en la primera columna salta al botón de la
                // pestaña seleccionada.
                if (index % 4 == 0) {
                    // index % 4 == 0 marks the first column of a four-wide grid, e.g. indices 0, 4
                    // and 8. Returning true consumes the left-arrow KeyDown so the grid does not
                    // move focus itself. Any other key returns false and is handled normally.
                    Modifier.onPreviewKeyEvent(
                        remember(focusSelectedCategory) {
                            { event: KeyEvent ->
                                if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
                                    focusSelectedCategory()
                                    true
                                } else {
                                    false
                                }
                            }
                        },
                    )
                } else {
                    Modifier
                },
            )
            .then(
                if (index == 0) {
                    // Only index 0 gets this requester, so requesting it focuses the grid's first
                    // card.
                    Modifier.focusRequester(firstItemFocusRequester)
                } else {
                    Modifier
                },
            )
            .then(
                if (index == lastClickedItemIndex.value) {
                    // Reading lastClickedItemIndex here recomposes cards when it changes. Index 0
                    // can carry both requesters if it was the last one clicked.
                    Modifier.focusRequester(clickedItemFocusRequester)
                } else {
                    Modifier
                },
            ),
        progress = progress,
        tmdbId = tmdbId,
        badge = tag,
        onClick = remember(
            lastClickedItemIndex,
            index,
            viewModel,
            selectedCategory,
            gridState,
            onOpenMovie,
            item,
        ) {
            {
                // The index is stored before navigating so it is still set when focus is restored.
                // beginVisualTransition is optional and is skipped when null.
                lastClickedItemIndex.value = index
                viewModel.beginVisualTransition?.invoke()
                onOpenMovie(item)
            }
        },
    )
}

/*
 * Renders the favorites row of the home screen as a lazy-list item of portrait cards. It follows
 * the same pattern as the resume-watching row, but uses the "favorites" section key and its own
 * first-focus requester. Snapping and the recorded focus index share their state with the other
 * rows through the constructor parameters. Each card's content is delegated to
 * FavoriteItemContent, which picks the first-focus card and routes clicks.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource

import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.tv.R

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Ligne « Ma liste » : fiches favoris en mode portrait, snap au focus, libellé
 * `my_list`, first-focus réservé à l'index mémorisé de la section « favorites ».
 */
class FavoritesRowItem(
    private val lastFocusedSection: MutableState<String>,
    private val sectionKeys: State<List<String>>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val rowTrailingPx: Int,
    private val snapJob: AtomicReference<Job?>,
    private val lastFocusedIndex: MutableState<Int>,
    private val favorites: State<List<PlaylistItem>>,
    private val userFocused: MutableState<Boolean>,
    private val favoritesFirstFocus: FocusRequester,
    private val onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    private val onOpenSeries: (playlistItemId: Int) -> Unit,
    private val onOpenMovie: (playlistItemId: Int) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val titre = stringResource(R.string.my_list)
        val items = favorites.value
        // Memoized on the shared objects listed here, so the same snap callback survives
        // recompositions until one of those keys changes.
        val snapFavorites = remember(lastFocusedSection, sectionKeys, scope, listState, rowTrailingPx, snapJob) {
            { snapToRow(scope, snapJob, userFocused, lastFocusedSection, sectionKeys, listState, rowTrailingPx, "favorites") }
        }
        // Records the focused card's index in the shared lastFocusedIndex, which
        // FavoriteItemContent compares against through indexCible.
        val focusIndex = remember(lastFocusedIndex) { { idx: Int -> lastFocusedIndex.value = idx } }
        // Items are keyed by localId, so each card keeps its identity when favorites are added,
        // removed or reordered.
        TvRow(
            title = titre,
            items = items,
            itemLabel = { it.localId },
            onFocus = snapFavorites,
            onIndexChanged = focusIndex,
        ) { item ->
            FavoriteItemContent(
                favoritesFirstFocus,
                onHeroFocus,
                favorites,
                lastFocusedSection,
                lastFocusedIndex,
                onOpenSeries,
                onOpenMovie,
            )(item)
        }
    }
}

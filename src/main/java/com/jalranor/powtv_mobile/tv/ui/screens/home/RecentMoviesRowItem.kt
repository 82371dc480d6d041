/*
 * Builds the recent-movies row of the home screen as a lazy-list item. The class holds the
 * screen's shared focus, scroll and coroutine state and is invoked as a composable that hands this
 * state to TvRow. Row focus calls snapToRow with the "recent_movies" key, and index changes are
 * written into lastFocusedIndex. Each movie is drawn by a RecentMoviesRowContent that receives the
 * same focus state.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.tv.R

/**
 * The fields are state holders and callbacks rather than snapshots, so writes made here reach
 * every other holder of the same objects.
 */
internal class RecentMoviesRowItem(
    val lastFocusedSection: androidx.compose.runtime.MutableState<String>,
    val sectionKeys: androidx.compose.runtime.State<List<String>>,
    val scope: kotlinx.coroutines.CoroutineScope,
    val listState: androidx.compose.foundation.lazy.LazyListState,
    val rowTrailingPx: Int,
    val snapJob: java.util.concurrent.atomic.AtomicReference<kotlinx.coroutines.Job?>,
    val lastFocusedIndex: androidx.compose.runtime.MutableState<Int>,
    val recentMovies: androidx.compose.runtime.State<List<PlaylistItem>>,
    val userFocused: androidx.compose.runtime.MutableState<Boolean>,
    val recentMoviesFirstFocus: androidx.compose.ui.focus.FocusRequester,
    val onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    val onOpenMovie: (Int) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // recentMovies.value is read during composition, so this row recomposes whenever the list
        // is replaced.
        TvRow(
            title = stringResource(R.string.recent_movies),
            items = recentMovies.value,
            itemLabel = { it.localId },
            onFocus = {
                snapToRow(scope, snapJob, userFocused, lastFocusedSection, sectionKeys, listState, rowTrailingPx, "recent_movies")
            },
            onIndexChanged = { lastFocusedIndex.value = it },
            content = { RecentMoviesRowContent(
                recentMoviesFirstFocus = recentMoviesFirstFocus,
                onHeroFocus = onHeroFocus,
                recentMovies = recentMovies,
                lastFocusedSection = lastFocusedSection,
                lastFocusedIndex = lastFocusedIndex,
                onOpenMovie = onOpenMovie
            )(it) },
        )
    }
}

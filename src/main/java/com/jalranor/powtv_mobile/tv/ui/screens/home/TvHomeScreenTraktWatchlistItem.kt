/*
 * Builds the watchlist row of the TV home list as one lazy item holding a TvRow of portrait
 * posters. Focusing the row calls snapToRow with the "trakt_watchlist" key, and index changes
 * overwrite the shared lastFocusedIndex. Each card is drawn by WatchlistCardContent, which decides
 * both focus restore and click routing.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.tv.R
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * This row needs no view model or playback callbacks, because its clicks only open series or movie
 * screens by localId.
 */
private fun LazyListScope.traktWatchlistItem(
    scope: CoroutineScope,
    listState: LazyListState,
    rowTrailingPx: Int,
    snapJob: AtomicReference<Job?>,
    sectionKeys: State<List<String>>,
    lastFocusedSection: MutableState<String>,
    lastFocusedIndex: MutableState<Int>,
    traktWatchlistFirstFocus: FocusRequester,
    userFocused: MutableState<Boolean>,
    traktWatchlist: State<List<PlaylistItem>>,
    onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    onOpenSeries: (watchlistPosterClick: Int) -> Unit,
    onOpenMovie: (watchlistPosterClick: Int) -> Unit,
) {
    item {
        // Each card receives the watchlist State itself, not just its item, so
        // WatchlistCardContent can find the card's position by reading the same list.
        TvRow(
            title = stringResource(R.string.trakt_my_list),
            items = traktWatchlistList(traktWatchlist),
            itemLabel = { it.localId },
            onFocus = {
                snapToRow(scope, snapJob, userFocused, lastFocusedSection, sectionKeys, listState, rowTrailingPx, "trakt_watchlist")
            },
            onIndexChanged = { index -> lastFocusedIndex.value = index },
            // Poster format (movies/series)
            content = {
                WatchlistCardContent(
                    item = it,
                    traktWatchlistFirstFocus = traktWatchlistFirstFocus,
                    onHeroFocus = onHeroFocus,
                    traktWatchlist = traktWatchlist,
                    lastFocusedSection = lastFocusedSection,
                    lastFocusedIndex = lastFocusedIndex,
                    onOpenSeries = onOpenSeries,
                    onOpenMovie = onOpenMovie,
                ).invoke()
            },
        )
    }
}

internal fun traktWatchlistList(
    traktWatchlist: State<List<PlaylistItem>>,
): List<PlaylistItem> {
    // It is internal so that WatchlistCardContent can read the list in the same way when it
    // locates a card's index.
    return traktWatchlist.value
}

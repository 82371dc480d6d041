/*
 * Wraps one watchlist poster in RowCardWrapper and hands it the entry's hero info for focus
 * callbacks. It passes a focus requester only to the card whose position matches indexCible for
 * "trakt_watchlist". The poster itself and its click routing come from PosterContent.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.jalranor.powtv_mobile.data.model.PlaylistItem

internal class WatchlistCardContent(
    private val item: PlaylistItem,
    private val traktWatchlistFirstFocus: FocusRequester,
    private val onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    private val traktWatchlist: State<List<PlaylistItem>>,
    private val lastFocusedSection: MutableState<String>,
    private val lastFocusedIndex: MutableState<Int>,
    private val onOpenSeries: (Int) -> Unit,
    private val onOpenMovie: (Int) -> Unit,
) {
    @Composable
    fun invoke() {
        // indexOf returns the first equal entry, so among duplicate entries only the first can
        // take the requester.
        RowCardWrapper(
            requester = if (traktWatchlistList(traktWatchlist).indexOf(item) == indexCible(lastFocusedSection, lastFocusedIndex, "trakt_watchlist")) {
                traktWatchlistFirstFocus
            } else {
                null
            },
            info = item.toHero(),
            onFocus = onHeroFocus,
            content = { PosterContent(item, onOpenSeries, onOpenMovie).invoke() },
        )
    }
}

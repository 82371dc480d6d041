/*
 * Renders one recent-series card in a row by wrapping RecentSeriesPosterCard in RowCardWrapper,
 * with hero info taken from item.toHero(). Focus is restored the same way as in the featured row,
 * but here the nullable lastFocusedSection is read with the "recent_series" key.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.jalranor.powtv_mobile.data.model.PlaylistItem

class RecentSeriesHeroItem(private val recentSeriesFirstFocus: FocusRequester, private val onHeroFocus: (HeroInfo?, Boolean) -> Unit, private val recentSeries: State<List<PlaylistItem>>, private val lastFocusedSection: MutableState<String?>, private val lastFocusedIndex: MutableState<Int>, private val onOpenSeries: (Int) -> Unit) {
    @Composable
    operator fun invoke(item: PlaylistItem) {
        RowCardWrapper(
            // Only the card that last held focus in this section gets the focus requester
            requester = if (recentSeries.value.indexOf(item) == indexCible(lastFocusedSection, lastFocusedIndex, "recent_series")) recentSeriesFirstFocus else null,
            info = item.toHero(),
            onFocus = onHeroFocus,
            content = { RecentSeriesPosterCard(item, onOpenSeries)() }
        )
    }
}

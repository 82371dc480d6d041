/*
 * Renders one featured-series card in a row by wrapping a FeaturedSeriesPosterCard in
 * RowCardWrapper, with hero info taken from matched.toHero(). To restore focus, it compares the
 * card's position in tmdbFeaturedSeries with what indexCible returns for the "featured_series"
 * key. That reads the same lastFocusedSection and lastFocusedIndex states that
 * FeaturedSeriesRowItem updates.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.jalranor.powtv_mobile.ui.viewmodel.MatchedTmdbTv

class FeaturedSeriesHeroItem(private val featuredSeriesFirstFocus: FocusRequester, private val onHeroFocus: (HeroInfo?, Boolean) -> Unit, private val tmdbFeaturedSeries: State<List<MatchedTmdbTv>>, private val lastFocusedSection: MutableState<String>, private val lastFocusedIndex: MutableState<Int>, private val onOpenSeries: (Int) -> Unit) {
    @Composable
    operator fun invoke(matched: MatchedTmdbTv) {
        // indexOf matches by equality and takes the first equal item, or returns -1 when the item
        // is not in the current list.
        RowCardWrapper(
            // Only the card that last held focus in this section gets the focus requester
            requester = if (tmdbFeaturedSeries.value.indexOf(matched) == indexCible(lastFocusedSection, lastFocusedIndex, "featured_series")) featuredSeriesFirstFocus else null,
            info = matched.toHero(),
            onFocus = onHeroFocus,
            content = { FeaturedSeriesPosterCard(matched, onOpenSeries)() }
        )
    }
}

/*
 * Composes one card of the trending-series row. It derives a w780 backdrop URL and a rating and
 * year subtitle from the TMDB data, and decides whether this card carries the row's focus
 * requester. It then wraps a TrendingSeriesCardContent in RowCardWrapper together with the hero
 * info from toHero.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

import com.jalranor.powtv_mobile.ui.viewmodel.MatchedTmdbTv

internal class TrendingSeriesRowContent(
    val trendingSeriesFirstFocus: androidx.compose.ui.focus.FocusRequester,
    val onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    val tmdbTrendingSeries: androidx.compose.runtime.State<List<MatchedTmdbTv>>,
    val lastFocusedSection: androidx.compose.runtime.MutableState<String>,
    val lastFocusedIndex: androidx.compose.runtime.MutableState<Int>,
    val landscapeCardWidth: Dp,
    val onOpenSeries: (Int) -> Unit,
) : @Composable (MatchedTmdbTv) -> Unit {
    @Composable
    override fun invoke(matched: MatchedTmdbTv) {
        // A null backdropPath leaves imageUrl null, and the card then falls back to the poster
        // URL. A voteAverage of 0 is dropped by takeIf, so a show with no rating and no air date
        // gets an empty joined string and a null subtitle.
        val imageUrl = matched.tmdbTv.backdropPath?.let { "https://image.tmdb.org/t/p/w780$it" }
        // Rating and first-air year, only the parts that are present
        val subtitle = listOfNotNull(
            matched.tmdbTv.voteAverage?.takeIf { it > 0 }?.let { "★ %.1f".format(it) },
            matched.tmdbTv.firstAirDate?.take(4)?.takeIf { it.isNotBlank() },
        ).joinToString("  ·  ").takeIf { it.isNotBlank() }
        // indexOf finds the first equal element, or -1 if there is none. The requester goes only
        // to the card whose position matches what indexCible returns for "trending_series".
        RowCardWrapper(
            // Only the card that should regain focus in this row gets the focus requester
            requester = if (tmdbTrendingSeries.value.indexOf(matched) == indexCible(lastFocusedSection, lastFocusedIndex, "trending_series")) trendingSeriesFirstFocus else null,
            info = matched.toHero(),
            onFocus = onHeroFocus,
            content = { TrendingSeriesCardContent(
                matched = matched,
                backdrop = imageUrl,
                landscapeCardWidth = landscapeCardWidth,
                subtitle = subtitle,
                onOpenSeries = onOpenSeries
            )() },
        )
    }
}

/*
 * Draws a portrait poster for a TMDB-matched series and opens the series by its playlist item's
 * local id when clicked. The title uses the TMDB name and falls back to the playlist item's name
 * when that is null.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jalranor.powtv_mobile.tv.ui.components.TvPosterCard
import com.jalranor.powtv_mobile.ui.viewmodel.MatchedTmdbTv

class FeaturedSeriesPosterCard(private val matched: MatchedTmdbTv, private val onOpenSeries: (Int) -> Unit) {
    @Composable
    operator fun invoke() {
        TvPosterCard(
            title = matched.tmdbTv.name ?: matched.playlistItem.name,
            imageUrl = "https://image.tmdb.org/t/p/w500${matched.tmdbTv.posterPath}",
            modifier = Modifier.width(PortraitCardWidth),
            onClick = remember(onOpenSeries, matched) { { onOpenSeries(matched.playlistItem.localId) } }
        )
    }
}

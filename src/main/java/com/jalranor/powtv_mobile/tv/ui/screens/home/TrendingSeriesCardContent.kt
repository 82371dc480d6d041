/*
 * Draws one trending-series landscape card and wires its click to open the matched playlist entry
 * by localId.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

internal class TrendingSeriesCardContent(
    val matched: com.jalranor.powtv_mobile.ui.viewmodel.MatchedTmdbTv,
    val backdrop: String?,
    val landscapeCardWidth: Dp,
    val subtitle: String?,
    val onOpenSeries: (Int) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The TMDB name is used, and the playlist name only when that name is null.
        val title = matched.tmdbTv.name ?: matched.playlistItem.name
        val imageUrl = backdrop ?: ("https://image.tmdb.org/t/p/w500${matched.tmdbTv.posterPath}")
        // The click lambda is remembered against onOpenSeries and matched, so it is rebuilt only
        // when one of them changes.
        TvLandscapeCard(
            title = title,
            imageUrl = imageUrl,
            width = landscapeCardWidth,
            subtitle = subtitle,
            onClick = remember(onOpenSeries, matched) {
                { onOpenSeries(matched.playlistItem.localId) }
            },
        )
    }
}

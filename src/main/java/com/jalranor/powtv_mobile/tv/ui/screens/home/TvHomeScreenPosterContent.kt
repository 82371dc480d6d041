/*
 * Draws one fixed-width portrait poster for a playlist entry and sends its click to the series or
 * movie callback, passing the entry's localId.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.tv.ui.components.TvPosterCard

internal class PosterContent(
    private val item: PlaylistItem,
    private val onOpenSeries: (Int) -> Unit,
    private val onOpenMovie: (Int) -> Unit,
) {
    @Composable
    fun invoke() {
        TvPosterCard(
            title = item.name,
            imageUrl = item.logoUrl,
            modifier = Modifier.width(PortraitCardWidth),
            tmdbId = item.tmdbId,
            onClick = {
                if (item.streamType == StreamType.SERIES) {
                    // Only SERIES entries reach this branch; every other stream type opens through
                    // onOpenMovie below.
                    onOpenSeries(item.localId)
                } else {
                    onOpenMovie(item.localId)
                }
            },
        )
    }
}

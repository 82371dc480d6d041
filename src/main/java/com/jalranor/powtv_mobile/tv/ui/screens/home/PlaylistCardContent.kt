/*
 * Draws one portrait poster card for a playlist item. A click opens the series screen or the movie
 * screen, depending on the item's stream type.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.tv.ui.components.TvPosterCard

/**
 * Contenu d’une fiche portrait pour un [item] de la playlist : un clic ouvre la
 * série ou le film selon le type de flux.
 */
class PlaylistCardContent(
    private val item: PlaylistItem,
    private val onOpenSeries: (playlistItemId: Int) -> Unit,
    private val onOpenMovie: (playlistItemId: Int) -> Unit,
) {
    @Composable
    operator fun invoke() {
        TvPosterCard(
            title = item.name,
            imageUrl = item.logoUrl,
            modifier = Modifier.width(PortraitCardWidth),
            tmdbId = item.tmdbId,
            onClick = remember(item, onOpenSeries, onOpenMovie) { {
                // Any stream type other than SERIES goes to onOpenMovie. Both callbacks receive
                // localId, and the click lambda is rebuilt only when the item or either callback
                // changes.
                if (item.streamType == StreamType.SERIES) onOpenSeries(item.localId)
                else onOpenMovie(item.localId)
            } },
        )
    }
}

/*
 * Shows one Trakt history entry as a portrait poster of width PortraitCardWidth and opens its
 * detail screen by localId on click.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.tv.ui.components.TvPosterCard

/** Contenu d'une carte du rail d'historique Trakt (vignette portrait ; clic = ouverture de la fiche série ou film). */
@Composable
internal fun TraktHistoryCardContent(
    item: PlaylistItem,
    onOpenSeries: (localId: Int) -> Unit,
    onOpenMovie: (localId: Int) -> Unit,
) {
    // Only StreamType.SERIES goes to onOpenSeries, and every other stream type goes to
    // onOpenMovie. The image is logoUrl alone, with no backdrop fallback.
    TvPosterCard(
        title         = item.name,
        imageUrl      = item.logoUrl,
        modifier      = Modifier.width(PortraitCardWidth),
        tmdbId        = item.tmdbId,
        onClick       = {
            if (item.streamType == StreamType.SERIES) onOpenSeries(item.localId)
            else onOpenMovie(item.localId)
        },
    )
}

/*
 * Draws a portrait poster for a recent playlist series from its own name and logo URL, and opens
 * it by the item's local id when clicked.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.tv.ui.components.TvPosterCard

class RecentSeriesPosterCard(private val item: PlaylistItem, private val onOpenSeries: (Int) -> Unit) {
    @Composable
    operator fun invoke() {
        TvPosterCard(
            title = item.name,
            imageUrl = item.logoUrl,
            modifier = Modifier.width(PortraitCardWidth),
            onClick = remember(onOpenSeries, item) { { onOpenSeries(item.localId) } }
        )
    }
}

/*
 * Shows one playlist channel as a fixed-width 16:9 poster card whose click plays the channel's
 * stream URL.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.tv.ui.components.TvPosterCard

internal class ChannelCardContent(
    private val item: PlaylistItem,
    private val landscapeCardWidth: Dp,
    private val onPlayChannel: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The 640 by 360 request matches the 16:9 card ratio, and Fit keeps the whole logo inside
        // the card. The click lambda is remembered per onPlayChannel and item, so a new one is
        // built only when either of them changes.
        TvPosterCard(
            title = item.name,
            imageUrl = item.logoUrl,
            modifier = Modifier.width(landscapeCardWidth),
            aspectRatio = 16f / 9f,
            contentScale = ContentScale.Fit,
            requestSize = 640 to 360,
            onClick = remember(onPlayChannel, item) { { onPlayChannel(item.streamUrl) } },
        )
    }
}

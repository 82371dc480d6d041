/*
 * Wraps TvPosterCard in a fixed-width 16:9 card and adds a title line, plus an optional episode
 * line, beneath the image. It converts the caller's percent progress into the fraction that
 * TvPosterCard is given.
 */
package com.jalranor.powtv_mobile.tv.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Carte paysage (16:9) : artwork, barre de reprise et libellés d'épisode sous l'image.
 * [progress] est un pourcentage (0..100) ; [cardWidth] une largeur en dp.
 */
@Composable
fun TvLandscapePosterCard(
    title: String,
    backdropUrl: String?,
    cardWidth: Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isContinueWatching: Boolean = false,
    progress: Float? = null,
    episodeLabel: String? = null,
    episodeCode: String? = null,
    episodeTitle: String? = null,
) {
    Column(modifier.width(cardWidth.dp)) {
        // Progress is passed only for continue-watching cards and is divided by 100, so 45f
        // becomes 0.45f. Other cards, or a null progress, pass null.
        TvPosterCard(
            title = title,
            imageUrl = backdropUrl,
            aspectRatio = 16f / 9f,
            progress = if (isContinueWatching) progress?.div(100f) else null,
            badge = episodeLabel,
            onClick = onClick,
        )
        // TvPosterCard garde 16 dp à sa droite : les libellés s'alignent sur l'image.
        Column(Modifier.padding(top = 8.dp, end = 16.dp)) {
            Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Blank parts are dropped before joining. Code "S1E2" with title "Pilot" gives "S1E2 ·
            // Pilot", a code alone gives just the code, and two blanks give an empty string that
            // hides the second line.
            val episode = listOfNotNull(episodeCode?.takeIf { it.isNotBlank() }, episodeTitle?.takeIf { it.isNotBlank() }).joinToString(" · ")
            if (episode.isNotEmpty()) {
                Text(episode, color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.components.TvPosterCard
import com.jalranor.powtv_mobile.ui.viewmodel.ContinueWatchingUi

/**
 * Rouge d'accent — anneau de focus, glow TV et barres de progression.
 */
private val AccentRed = Color(0xFFE50914)

/**
 * Largeur « portrait » standard des cartes d'une rangée.
 */
private val PortraitCardWidth = 110.dp

/** Sous-titre de reprise : épisode et temps restant joints par « · », ou null si vide. */
@Composable
private fun sousTitreReprise(ui: ContinueWatchingUi): String? {
    val saison = ui.saison
    val episode = ui.episode
    // The episode label appears only when both season and episode are known.
    val libelleEpisode = if (saison != null && episode != null) {
        stringResource(R.string.cw_episode, saison, episode)
    } else {
        null
    }
    val restantMs = ui.progress.durationMs - ui.progress.positionMs
    // An unknown or zero duration, or a position at or past the end, shows no remaining time
    // rather than a zero or negative count.
    val restant = if (ui.progress.durationMs > 0 && restantMs > 0) {
        // Rounds up to whole minutes, so any remainder shows as at least 1 min. For example,
        // 61_000 ms gives 2 and 1 ms gives 1.
        val min = ((restantMs + 59_999) / 60_000).toInt()
        // From 60 minutes up, the time is split into hours and minutes. For example, 125 gives 2 h
        // and 5 min.
        if (min >= 60) {
            stringResource(R.string.cw_restant_h, min / 60, min % 60)
        } else {
            stringResource(R.string.cw_restant_min, min)
        }
    } else {
        null
    }
    // When neither part exists, the joined string is empty and the result becomes null.
    return listOfNotNull(libelleEpisode, restant).joinToString(" · ").ifBlank { null }
}

/**
 * Carte paysage TV (artwork 16:9) avec badge superposé optionnel et barre de
 * progression.
 */
@Composable
private fun TvLandscapeCard(
    title: String,
    subtitle: String,
    width: Dp,
    modifier: Modifier = Modifier,
    badge: String? = null,
    progress: Float? = null,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    Card(
        onClick = onClick,
        modifier = modifier
            .width(width)
            .aspectRatio(16f / 9f),
        shape = CardDefaults.shape(shape),
        scale = CardDefaults.scale(
            focusedScale = 1.07f,
        ),
        border = CardDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(2.5.dp, AccentRed),
                shape = shape,
            ),
        ),
        glow = CardDefaults.glow(
            focusedGlow = Glow(
                elevationColor = AccentRed.copy(alpha = 0.5f),
                elevation = 18.dp,
            ),
        ),
    ) {
        Column(Modifier.fillMaxSize()) {
            // The weight gives the artwork whatever height the title column leaves inside the
            // fixed 16:9 card.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.BottomStart,
            ) {
                val fond = androidx.tv.material3.MaterialTheme.colorScheme.surfaceVariant
                val ligne = androidx.tv.material3.MaterialTheme.colorScheme.outlineVariant
                Canvas(Modifier.fillMaxSize()) {
                    drawRect(Brush.linearGradient(listOf(fond, fond.copy(alpha = 0.6f))))
                    val step = 16.dp.toPx()
                    val epaisseur = 1.dp.toPx()
                    // Starting one box height to the left lets the first 45° lines, which run from
                    // (x, 0) to (x + height, height), still cover the bottom-left corner.
                    var x = -size.height
                    // Draws a diagonal every 16 dp until a line would start past the right edge.
                    while (x < size.width) {
                        drawLine(ligne, Offset(x, 0f), Offset(x + size.height, size.height), epaisseur)
                        x += step
                    }
                }
                // Declared after the Canvas so the badge draws above the artwork.
                badge?.let {
                    Box(
                        modifier = Modifier
                            .padding(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(AccentRed.copy(alpha = 0.92f))
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                    ) {
                        Text(
                            text = it,
                            color = Color.White,
                            style = androidx.tv.material3.MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                progress?.let {
                    // Clamps progress so values outside 0..1 fill the bar no further than its
                    // ends.
                    androidx.compose.material3.LinearProgressIndicator(
                        progress = { it.coerceIn(0f, 1f) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                            .height(4.dp),
                        color = AccentRed,
                        trackColor = Color.White.copy(alpha = 0.25f),
                    )
                }
            }
            Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
                Text(
                    text = title,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = androidx.tv.material3.MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = subtitle,
                    color = Color.LightGray,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = androidx.tv.material3.MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Carte « Top 10 » : grand chiffre de classement en contour (fill transparent
 * + liseré) accolé à gauche de l'affiche avec un léger recouvrement ; le
 * chiffre s'éclaircit quand la carte a le focus.
 */
@Composable
private fun TvTop10Card(
    rank: Int,
    title: String,
    subtitle: String,
    width: Dp = PortraitCardWidth,
    onClick: () -> Unit,
) {
    // The Row reads hasFocus, so the rank brightens whenever the poster card inside it holds
    // focus.
    val focused = remember { mutableStateOf(false) }
    // Stroke takes a width in pixels, so 2.5 dp is converted with the current density.
    val ontline = with(LocalDensity.current) { 2.5.dp.toPx() }
    Row(
        verticalAlignment = Alignment.Bottom,
        // Espacement négatif : le chiffre chevauche légèrement l'affiche.
        horizontalArrangement = Arrangement.spacedBy((-12).dp),
        modifier = Modifier.onFocusChanged { focused.value = it.hasFocus },
    ) {
        // Drawn as an outline only. The negative letter spacing keeps two-digit ranks such as 10
        // compact.
        Text(
            text = rank.toString(),
            color = Color.White.copy(alpha = if (focused.value) 0.95f else 0.32f),
            fontSize = 88.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            style = TextStyle(
                drawStyle = Stroke(width = ontline),
                letterSpacing = (-6).sp,
            ),
            // Léger décalage bas pour aligner le chiffre sur le bas de l'affiche.
            modifier = Modifier.padding(bottom = 2.dp),
        )
        TvPosterCard(
            title = title,
            subtitle = subtitle,
            modifier = Modifier.width(width),
            onClick = onClick,
        )
    }
}

/*
 * Draws one focusable poster tile for a TV grid or row, showing a network image when it loads and
 * falling back to AfficheRepli when there is no usable URL or loading fails. Three overlays are
 * drawn on top of the image: a progress bar at the bottom, an optional text badge at the top left,
 * and a watched marker at the top right when tmdbId is in the set supplied through
 * LocalTvTraktWatched.
 */
package com.jalranor.powtv_mobile.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Scale

/**
 * Ids des contenus marqués comme vus sur Trakt, lus par les cartes pour afficher la pastille « vu ».
 */
val LocalTvTraktWatched = compositionLocalOf<Set<Int>> { emptySet() }

/** Carte d'affiche TV : image (Coil) ou affiche de repli, avec bordure et halo au focus. */
@Composable
fun TvPosterCard(
    title: String,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    aspectRatio: Float = 2f / 3f,
    contentScale: ContentScale = ContentScale.Crop,
    requestSize: Pair<Int, Int>? = null,
    progress: Float? = null,
    tmdbId: Int? = null,
    badge: String? = null,
    onClick: () -> Unit,
    onFocus: () -> Unit = {},
) {
    // One accent colour drives both focus cues: the 2.5dp focused border uses it as is, and the
    // 18dp glow uses it at 55% alpha.
    val accent = Color(0xFFE50914)
    // Needs both a non-null tmdbId and a matching entry in the set, so cards without an id, or a
    // composition that never provides the local (default empty set), never show the marker.
    val watched = tmdbId != null && LocalTvTraktWatched.current.contains(tmdbId)
    // onFocus fires only when focus is gained, not when it is lost; the caller's modifier is
    // applied before the ratio, end padding and focus listener.
    Card(
        onClick = onClick,
        modifier =
            modifier
                .aspectRatio(aspectRatio)
                .padding(end = 16.dp)
                .onFocusChanged { if (it.isFocused) onFocus() },
        shape = CardDefaults.shape(RoundedCornerShape(10.dp)),
        scale = CardDefaults.scale(focusedScale = 1.08f),
        border =
            CardDefaults.border(
                focusedBorder = Border(BorderStroke(2.5.dp, accent), shape = RoundedCornerShape(10.dp)),
            ),
        glow = CardDefaults.glow(focusedGlow = Glow(accent.copy(alpha = 0.55f), 18.dp)),
    ) {
        // Passe à true si le chargement échoue : on bascule alors sur l'affiche de repli.
        var imageFailed by remember(imageUrl) { mutableStateOf(false) }
        // Null, empty or whitespace-only URLs skip the request entirely and go straight to the
        // fallback.
        val hasImage = !imageUrl.isNullOrBlank()
        Box(Modifier.fillMaxSize()) {
            // Because imageFailed is remembered per imageUrl, passing a new URL clears an earlier
            // failure and tries loading again.
            if (hasImage && !imageFailed) {
                val ctx = LocalContext.current
                // Taille de décodage limitée à requestSize lorsqu'elle est fournie.
                val request =
                    remember(imageUrl, requestSize) {
                        // Rebuilt only when imageUrl or requestSize changes, not on every
                        // recomposition such as focus changes.
                        ImageRequest
                            .Builder(ctx)
                            .data(imageUrl)
                            .crossfade(false)
                            .scale(Scale.FILL)
                            .apply {
                                // With requestSize = 200 to 300 the image is decoded at that size;
                                // with null no explicit size is set on the request.
                                if (requestSize != null) size(requestSize.first, requestSize.second)
                            }.build()
                    }
                AsyncImage(
                    model = request,
                    contentDescription = title,
                    contentScale = contentScale,
                    modifier = Modifier.fillMaxSize(),
                    onError = { imageFailed = true },
                )
            } else {
                // Landscape cards are compact: 16f/9f ≈ 1.78 gives true, while the default 2f/3f ≈
                // 0.67 gives false.
                AfficheRepli(nom = title, compact = aspectRatio > 1f)
            }

            // Clamped so that out-of-range values stay inside the track: null or -0.2 becomes 0
            // and hides the bar, 1.4 becomes 1 and fills it.
            val vu = (progress ?: 0f).coerceIn(0f, 1f)
            if (vu > 0f) {
                // The track is 4dp tall, inset 10dp from each side and 8dp from the bottom, drawn
                // in translucent white.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 10.dp, end = 10.dp, bottom = 8.dp)
                        .height(4.dp)
                        .align(Alignment.BottomCenter)
                        .background(Color.White.copy(alpha = 0.18f)),
                ) {
                    // fillMaxWidth(vu) fixes the width to that fraction of the track, so vu = 0.25
                    // fills a quarter; the following fillMaxSize then only takes the track's full
                    // height.
                    Box(
                        Modifier
                            .fillMaxWidth(vu)
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.primary),
                    )
                }
            }

            // A blank badge string is treated like null, and no chip is drawn.
            if (!badge.isNullOrBlank()) {
                Box(
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(Color.Black.copy(alpha = 0.68f))
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                ) {
                    // A single line keeps long badge text from growing the chip downward over the
                    // poster.
                    Text(
                        text = badge,
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }

            // The marker sits in the opposite corner from the badge, so both can show at once.
            if (watched) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.55f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // No content description is set, so screen readers do not announce the watched
                    // state.
                    Icon(
                        imageVector = Icons.Filled.Visibility,
                        contentDescription = null,
                        tint = Color(0xFF4AE080),
                        modifier = Modifier.size(14.dp),
                    )
                }
            }
        }
    }
}

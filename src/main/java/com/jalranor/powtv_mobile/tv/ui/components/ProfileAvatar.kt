/*
 * Draws a circular profile avatar: a gradient backdrop tinted by the profile color, with a remote
 * image, a built-in vector icon or the name's first letter centered on top. urlImageAvatar turns
 * the key into an image URL; when it returns null, avatarIconFor is consulted, and the initial is
 * the last resort. Image loads are retried on a growing timer, and once the final attempt fails
 * the initial replaces the image. The retry counters are Compose state tied to the avatar key.
 */
package com.jalranor.powtv_mobile.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.foundation.shape.CircleShape
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.jalranor.powtv_mobile.data.model.AvatarsPowtv
import com.jalranor.powtv_mobile.data.model.ProfileAvatarCatalog
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Highest attempt index, so one avatar gets at most three loads: attempt 0 plus two timed reloads.
 */
private const val MAX_AVATAR_ATTEMPTS = 2

/**
 * A null key yields null, sending the caller to the icon table or the initial. DiceBear keys build
 * a URL from their style and a seed, with seedFallback passed to seedOf; any other key goes to
 * AvatarsPowtv.
 */
fun urlImageAvatar(key: String?, seedFallback: String): String? {
        if (key == null) return null
        return if (DiceBear.isDiceBear(key)) {
                DiceBear.url(DiceBear.styleOf(key), DiceBear.seedOf(key, seedFallback))
        } else {
                AvatarsPowtv.url(key)
        }
}

/**
 * An explicit profileColor wins; otherwise the catalog color for the key is used, with a null key
 * looked up as an empty string.
 */
fun profileAvatarBrush(profileColor: Int?, avatarKey: String?): Brush {
        val base = Color(
                profileColor
                        ?: ProfileAvatarCatalog.colorFor(avatarKey.orEmpty()).toInt(),
        )
        // Fades from 85% to 45% of the base alpha by 60% of the way, then ends in near-black.
        return Brush.linearGradient(
                0f to base.copy(alpha = 0.85f),
                0.6f to base.copy(alpha = 0.45f),
                1f to Color(0xFF0A0A10),
        )
}

@Composable
fun ProfileAvatarContent(
        avatarKey: String?,
        profileColor: Int?,
        name: String,
        seedFallback: String,
        size: Dp,
        fontSize: TextUnit,
        active: Boolean = false,
) {
        // Children stack in order, so the backdrop is drawn first and the image, icon or initial
        // sits centered above it.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Box(
                        modifier = Modifier
                                .fillMaxSize()
                                .clip(CircleShape)
                                .background(profileAvatarBrush(profileColor, avatarKey)),
                )
                val imageUrl = urlImageAvatar(avatarKey, seedFallback)
                if (imageUrl != null) {
                        // Keyed on avatarKey, so a new key restarts counting at zero. A changed
                        // seedFallback alone keeps the old counters.
                        var attempt by remember(avatarKey) { mutableStateOf(0) }
                        var exhausted by remember(avatarKey) { mutableStateOf(false) }
                        var success by remember(avatarKey) { mutableStateOf(false) }
                        if (!exhausted) {
                                // The attempt parameter is part of the request, so each increment
                                // produces a distinct request and forces a fresh load instead of
                                // reusing the previous result.
                                AsyncImage(
                                        model = ImageRequest.Builder(LocalContext.current)
                                                .data(imageUrl)
                                                .setParameter("attempt", attempt)
                                                .crossfade(true)
                                                .build(),
                                        contentDescription = name,
                                        modifier = Modifier
                                                .fillMaxSize()
                                                .clip(CircleShape),
                                        contentScale = ContentScale.Crop,
                                        onSuccess = { success = true },
                                        onError = {
                                                if (attempt >= MAX_AVATAR_ATTEMPTS) {
                                                        // Only a failure at the final attempt gives up;
                                                        // earlier failures leave the timer below to schedule
                                                        // the next load.
                                                        exhausted = true
                                                }
                                        },
                                )
                                // Reloads the image with a growing delay until it succeeds or the attempt limit is reached.
                                LaunchedEffect(avatarKey, attempt) {
                                        if (success || attempt >= MAX_AVATAR_ATTEMPTS) return@LaunchedEffect
                                        // Waits 1.5 s after attempt 0 and 3 s after attempt 1. At
                                        // attempt 2 the early return schedules nothing further.
                                        delay((attempt + 1) * 1_500L)
                                        // Rechecked after the wait because the load may have
                                        // finished or failed while the effect was suspended.
                                        if (!exhausted && !success) attempt += 1
                                }
                        } else {
                                // Every load failed, so the initial replaces the image.
                                AvatarInitial(name, fontSize, active)
                        }
                } else {
                        // No URL for this key, so a fixed vector icon is tried before falling back
                        // to text.
                        val icon = avatarIconFor(avatarKey)
                        if (icon != null) {
                                Icon(
                                        imageVector = icon,
                                        contentDescription = name,
                                        modifier = Modifier.size(size),
                                        tint = Color.White.copy(alpha = if (active) 1f else 0.9f),
                                )
                        } else {
                                AvatarInitial(name, fontSize, active)
                        }
                }
        }
}

@Composable
private fun AvatarInitial(name: String, fontSize: TextUnit, active: Boolean) {
        // A blank or whitespace-only name shows "?". Locale.ROOT keeps the uppercasing independent
        // of the device language.
        Text(
                text = name.trim().takeIf { it.isNotEmpty() }?.take(1)?.uppercase(Locale.ROOT) ?: "?",
                color = Color.White.copy(alpha = if (active) 1f else 0.85f),
                fontSize = fontSize,
                fontWeight = FontWeight.Black,
        )
}

/**
 * Only the eight keys avatar_1 to avatar_8 have icons; any other key, or null, returns null.
 */
fun avatarIconFor(key: String?): ImageVector? = when (key) {
        "avatar_1" -> Icons.Filled.Face
        "avatar_2" -> Icons.Filled.EmojiEmotions
        "avatar_3" -> Icons.Filled.Movie
        "avatar_4" -> Icons.Filled.Star
        "avatar_5" -> Icons.Filled.SportsEsports
        "avatar_6" -> Icons.Filled.Pets
        "avatar_7" -> Icons.Filled.RocketLaunch
        "avatar_8" -> Icons.Filled.MusicNote
        else -> null
}

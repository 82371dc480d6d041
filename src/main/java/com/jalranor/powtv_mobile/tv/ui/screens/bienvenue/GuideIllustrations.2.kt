package com.jalranor.powtv_mobile.tv.ui.screens.bienvenue

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun IllustrationGuideAnimee(
    type: IllustrationGuide,
    color: Color,
    actif: Boolean,
    libelles: LibellesGuide,
    modifier: Modifier = Modifier,
) {
    // Zoom élastique à l'entrée de l'étape (rebond doux).
    val zoom = remember(actif) { Animatable(if (actif) 0.82f else 1f) }
    LaunchedEffect(actif) {
        // Only an active step bounces: 0.82 to 1 with damping 0.55 overshoots past 1 before
        // settling, while an inactive step stays at 1.
        if (actif) zoom.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 200f))
    }

    // Scaling only changes drawing, so the layout size stays fixed during the bounce.
    Box(modifier = modifier.scale(zoom.value), contentAlignment = Alignment.Center) {
        when (type) {
            IllustrationGuide.Bienvenue -> IllusBienvenue(color)
            IllustrationGuide.Compte -> IllusCompte(color, libelles, actif)
            IllustrationGuide.Qr -> IllusQr(color, libelles, actif)
            IllustrationGuide.Profils -> IllusProfils(color, libelles, actif)
            IllustrationGuide.Playlist -> IllusPlaylist(color, libelles, actif)
            IllustrationGuide.Pret -> IllusPret(actif)
        }
    }
}

@Composable
private fun IllusBienvenue(color: Color) {
    // Vagues concentriques + marque.
    val t = rememberInfiniteTransition(label = "anneaux")
    Box(modifier = Modifier.size(240.dp), contentAlignment = Alignment.Center) {
        repeat(3) { i ->
            val d = t.animateFloat(
                0f, 1f,
                infiniteRepeatable(tween(2700, delayMillis = i * 900, easing = LinearEasing)),
                label = "p$i",
            )
            // Each ring grows as it fades: d = 0.5 gives scale 0.675 and alpha 0.5, and d = 1
            // gives full size and invisible.
            Box(
                modifier = Modifier
                    .size(240.dp)
                    .scale(0.35f + 0.65f * d.value)
                    .alpha(1f - d.value)
                    .border(2.dp, color, CircleShape)
            )
        }
        Box(
            modifier = Modifier
                .size(150.dp)
                .clip(CircleShape)
                .background(Brush.radialGradient(listOf(color.copy(alpha = 0.35f), Color.Transparent)))
        )
        // Drawn last, so the mark sits above the rings and the glow.
        MotPowtvGuide(46)
    }
}

package com.jalranor.powtv_mobile.tv.ui.screens.bienvenue

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

private val GuideRouge = Color(0xFFE50914)

// Illustration QR : grille 21x21, ligne de scan animée, puis pastille « connecté ».
@Composable
private fun IllusQr(color: Color, guide: LibellesGuide, actif: Boolean) {
    val connecte = remember { mutableStateOf(false) }
    // Tant que actif : attente, pastille affichée 2 s, puis masquée.
    LaunchedEffect(actif) {
        // Resets on every change of actif, so the badge is hidden at once when the illustration
        // becomes inactive.
        connecte.value = false
        if (!actif) return@LaunchedEffect
        // Cycle is 2.2 s hidden then 2 s shown, so one period lasts 4.2 s.
        delay(2200L)
        while (true) {
            connecte.value = true
            delay(2000L)
            connecte.value = false
            if (!actif) break
            delay(2200L)
        }
    }
    val t = rememberInfiniteTransition(label = "scan")
    // Reverse makes the line sweep down over 1.6 s and back up over 1.6 s.
    val scan = t.animateFloat(0f, 1f, infiniteRepeatable(tween(1600, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "y")
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(176.dp).clip(RoundedCornerShape(18.dp)).background(Color.White).padding(14.dp)) {
            Canvas(Modifier.fillMaxSize()) {
                val n = 21
                // Each module is a 21st of the width: 176 dp minus 2 × 14 dp padding gives 148 dp,
                // so about 7 dp per module.
                val dm = size.width / n
                for (i in 0 until n) for (j in 0 until n) {
                    if (estModuleQr(i, j)) drawRect(Color(0xFF111111), Offset(i * dm, j * dm), Size(dm, dm))
                }
                val yy = size.height * scan.value
                drawLine(GuideRouge, Offset(-8f, yy), Offset(size.width + 8f, yy), 4f, cap = StrokeCap.Round)
                // The 40 px glow trails above the scan line, and both coercions clip it at the top
                // edge: with yy = 25 the rectangle starts at 0 and is 25 px tall.
                drawRect(Brush.verticalGradient(listOf(Color.Transparent, GuideRouge.copy(alpha = 0.18f)), startY = yy - 40f, endY = yy), Offset(0f, (yy - 40f).coerceAtLeast(0f)), Size(size.width, 40f.coerceAtMost(yy)))
            }
        }
        Spacer(Modifier.height(14.dp))
        // Fixed height keeps the layout from shifting when the badge appears or disappears.
        Box(Modifier.height(26.dp)) {
            // A damping ratio of 0.5 makes the badge overshoot and bounce as it scales up from 0.
            AnimatedVisibility(visible = connecte.value, enter = scaleIn(spring(dampingRatio = 0.5f), initialScale = 0f) + fadeIn(), exit = fadeOut()) {
                PastilleConnecte(guide.connecte)
            }
        }
    }
}

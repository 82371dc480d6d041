package com.jalranor.powtv_mobile.tv.ui.screens.bienvenue

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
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
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

private val GuideRouge = Color(0xFFE50914); private val GuideVert  = Color(0xFF22C55E)

// Illustration : prêt (0 % → 100 %, puis carte verte, en boucle)
@Composable
private fun IllusPret(visible: Boolean) {
    val prog   = remember { Animatable(0f) }
    var done   by remember { mutableStateOf(false) }

    LaunchedEffect(visible) {
        if (!visible) return@LaunchedEffect
        // Each time the illustration becomes visible, it restarts from 0 % with the card hidden.
        done = false
        prog.snapTo(0f)
        while (true) {
            // One cycle is about 4 s: 1.8 s of filling, then 2.2 s with the card shown.
            prog.animateTo(1f, tween(1800, easing = FastOutSlowInEasing))
            // Setting done swaps the percentage for the card, which pops in from scale 0 with a
            // bouncy spring.
            done = true
            delay(2200)
            if (!visible) break
            // The card fades out and the arc jumps back to empty for the next cycle.
            done = false; prog.snapTo(0f)
        }
    }

    Box(Modifier.size(190.dp), Alignment.Center) {
        // ── Arc de progression sweep-gradient ────────────────────────────────────
        Canvas(Modifier.fillMaxSize()) {
            // This is a faint full ring that stays behind the coloured arc as its track.
            drawArc(
                  Color.White.copy(.10f),
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter  = false,
                style      = Stroke(14f),
            )
            // The arc starts at the top (-90°) and runs clockwise by 360° × prog, so prog 0.25
            // draws a quarter circle. The sweep gradient begins and ends with GuideRouge so its
            // colours meet without a hard edge.
            drawArc(
                brush      = Brush.sweepGradient(listOf(
                    GuideRouge, Color(0xFFFF6A2B), GuideVert, GuideRouge,
                )),
                startAngle = -90f,
                sweepAngle = 360f * prog.value,
                useCenter  = false,
                style      = Stroke(14f, cap = StrokeCap.Round),
            )
        }

        // ── Pourcentage ───────────────────────────────────────────────────────────
        if (!done) {
            // toInt() truncates, so 0.999 shows "99 %". The text is hidden once done is set.
            BasicText(
                text  = "${(prog.value * 100).toInt()} %",
                style = TextStyle(
                    color      = Color.White,
                    fontSize   = 34.sp,
                    fontWeight = FontWeight.Black,
                ),
            )
        }
        // ── Carte verte "Prêt !" ──────────────────────────────────────────────────
        AnimatedVisibility(
            visible = done,
            enter   = scaleIn(spring(dampingRatio = 0.4f), 0f) + fadeIn(),
            exit    = fadeOut(),
        ) {
            Box(
                Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(Brush.linearGradient(listOf(GuideVert, GuideVert.copy(alpha = .75f))))
                    .padding(horizontal = 28.dp, vertical = 16.dp),
                Alignment.Center,
            ) { BasicText("Prêt !", TextStyle(Color.Black, 20.sp, FontWeight.Black)) }
        }
    }
}

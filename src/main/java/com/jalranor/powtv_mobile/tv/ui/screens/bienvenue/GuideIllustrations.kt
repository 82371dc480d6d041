package com.jalranor.powtv_mobile.tv.ui.screens.bienvenue

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

val GuideRouge = Color(0xFFE50914)
val GuideVert = Color(0xFF22C55E)

/** Teintes successives du guide, du rouge au vert. */
val GuideTeintes: List<Color> = listOf(
    Color(0xFFE50914),
    Color(0xFFFF6A2B),
    Color(0xFFE0337A),
    Color(0xFF8B3DFF),
    Color(0xFF22C55E),
)

/** Fond sombre animé : deux halos doux qui se déplacent lentement. */
@Composable
fun FondGuide(color: Color, modifier: Modifier = Modifier) {
    val t = rememberInfiniteTransition(label = "fond")
    // Goes from 0 to 1 over 9 s, then back the same way, so one full sweep takes 18 s with no
    // jump.
    val a by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(9000, easing = LinearEasing), RepeatMode.Reverse),
        label = "a",
    )
    Canvas(modifier.fillMaxSize()) {
        // Drawn first so both halos blend over black.
        drawRect(Color.Black)
        // Sized on the larger side, so on 1920×1080 the radius is 1440.
        val rayon1 = size.maxDimension * 0.75f
        // The first halo's centre slides from 15 % to 40 % of the width while staying at 18 % of
        // the height.
        val centre1 = Offset(size.width * (0.15f + 0.25f * a), size.height * 0.18f)
        // The gradient uses the circle's own centre and radius, so it reaches full transparency at
        // the circle's edge.
        drawCircle(
            Brush.radialGradient(
                listOf(color.copy(alpha = 0.42f), Color.Transparent),
                center = centre1,
                radius = rayon1,
            ),
            radius = rayon1,
            center = centre1,
        )
        val rayon2 = size.maxDimension * 0.6f
        // The second halo moves the other way, from 90 % to 70 % of the width.
        val centre2 = Offset(size.width * (0.9f - 0.2f * a), size.height * 0.95f)
        drawCircle(
            Brush.radialGradient(
                listOf(color.copy(alpha = 0.22f), Color.Transparent),
                center = centre2,
                radius = rayon2,
            ),
            radius = rayon2,
            center = centre2,
        )
    }
}

/** Le mot "powtv." (blanc, point rouge). */
@Composable
fun MotPowtvGuide(fontSize: Int, modifier: Modifier = Modifier) {
    BasicText(
        text = buildAnnotatedString {
            withStyle(SpanStyle(color = Color.White)) { append("powtv") }
            withStyle(SpanStyle(color = GuideRouge)) { append(".") }
        },
        modifier = modifier,
        style = TextStyle(fontSize = fontSize.sp, fontWeight = FontWeight.Black, letterSpacing = (-1).sp),
    )
}

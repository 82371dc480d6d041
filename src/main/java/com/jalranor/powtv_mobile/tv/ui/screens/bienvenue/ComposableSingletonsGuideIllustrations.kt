/*
 * Holds a reusable composable for animated-visibility content: a 96 dp disc clipped to a circle,
 * filled with GuideVert, with a two-stroke tick centred inside.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.bienvenue

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

// Green circle with a white check mark.
internal val `guideIllustrationsLambda1`: @Composable AnimatedVisibilityScope.() -> Unit = {
    Box(
      Modifier
        .size(96.dp)
        .clip(CircleShape)
        .background(GuideVert),
      contentAlignment = Alignment.Center
    ) {
      Canvas(Modifier.size(46.dp)) {
        // Points are fractions of canvas size; at 46 dp and density 1, debut ≈ (5.5, 25.3), coin ≈
        // (19.3, 37.7) and fin ≈ (41.4, 10.1) px.
        val debut = Offset(size.width * 0.12f, size.height * 0.55f)
        val coin = Offset(size.width * 0.42f, size.height * 0.82f)
        val fin = Offset(size.width * 0.90f, size.height * 0.22f)
        drawLine(
          Color.White,
          debut,
          coin,
          9f,
          StrokeCap.Round
        )
        // Starts at coin, where the first 9 px round-capped stroke ends, so the two segments meet
        // as one check.
        drawLine(
          Color.White,
          coin,
          fin,
          9f,
          StrokeCap.Round
        )
      }
    }
}

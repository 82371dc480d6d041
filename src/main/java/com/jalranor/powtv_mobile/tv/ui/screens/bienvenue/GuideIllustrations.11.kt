package com.jalranor.powtv_mobile.tv.ui.screens.bienvenue

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val GuideVert = Color(0xFF22C55E)

// Cadre de telephone stylise, bordure en degrade depuis la couleur d'accent
@Composable

private fun Telephone(color: Color, content: @Composable () -> Unit) {
    // Clipping before the background keeps the dark fill inside the 28.dp corners, and the border
    // reuses that same shape so the gradient edge follows it.
    Box(
        Modifier.size(150.dp, 230.dp)
            .clip(RoundedCornerShape(28.dp)).background(Color(0xFF0E0E13))
            .border(3.dp, Brush.linearGradient(listOf(color, Color.White.copy(alpha=0.25f))), RoundedCornerShape(28.dp)),
        contentAlignment = Alignment.Center
    ) {
        // bouton haut du telephone (decoratif)
        Box(Modifier.align(Alignment.TopCenter).padding(top = 10.dp).size(44.dp, 6.dp).clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.15f)))
        // Content is drawn after the top button, so it covers that button wherever the two
        // overlap.
        content()
    }
}

@Composable
fun PastilleConnecte(s: String) {
    // Padding comes last so it sits inside the border and clip, and RoundedCornerShape(50) means
    // 50 percent corners, which gives a pill at any text length.
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(GuideVert.copy(alpha = 0.18f)).border(1.dp, GuideVert.copy(alpha=0.6f), RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(GuideVert))
        Spacer(Modifier.width(6.dp))
        BasicText(s, style = TextStyle(color = GuideVert, fontSize = 11.sp, fontWeight = FontWeight.Bold))
    }
}

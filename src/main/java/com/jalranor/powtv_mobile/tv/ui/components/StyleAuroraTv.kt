package com.jalranor.powtv_mobile.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Rouge de la marque et son dégradé « aurora » vers l'orangé. */
internal val RougeMarqueTv = Color(0xFFE50914)
private val AuroraTv = listOf(RougeMarqueTv, Color(0xFFFF6A2B))

/** Fond « aurora » : noir, avec deux lueurs (rouge en haut à gauche, violette en bas à droite). */
fun Modifier.fondAuroraTv(): Modifier = this
    .background(Color(0xFF050507))
    .drawBehind {
        val rayon = size.maxDimension * 0.6f
        drawRect(Brush.radialGradient(listOf(RougeMarqueTv.copy(alpha = 0.22f), Color.Transparent), Offset(0f, 0f), rayon))
        drawRect(Brush.radialGradient(listOf(Color(0xFF5B2BFF).copy(alpha = 0.14f), Color.Transparent), Offset(size.width, size.height), rayon))
    }

/** Panneau de verre : fond blanc translucide et liseré fin, coins arrondis de [radius]. */
fun Modifier.panneauVerreTv(radius: Dp): Modifier {
    val forme = RoundedCornerShape(radius)
    return this
        .clip(forme)
        .background(Color.White.copy(alpha = 0.05f), forme)
        .border(1.dp, Color.White.copy(alpha = 0.12f), forme)
}

/** Filet coloré sous un titre. */
@Composable
fun FiletAuroraTv() {
    Box(
        Modifier
            .padding(top = 8.dp)
            .width(56.dp)
            .height(3.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(Brush.horizontalGradient(AuroraTv)),
    )
}

package com.jalranor.powtv_mobile.tv.ui.screens.bienvenue

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

private val WhiteBg = Color(0xFFFFFFFF)
private val ButtonText = Color(0xFF111111)
private val GColor = Color(0xFF4285F4)

@Composable
private fun IllusCompte(color: Color, guide: LibellesGuide, actif: Boolean) {
    // Drives both the button's scale and whether the thumbnail is shown.
    var connecte by remember { mutableStateOf(false) }
    // Relancé quand `actif` change : `connecte` repart de false, puis alterne
    // (1,5 s déconnecté, 2,2 s connecté) tant que l'illustration est active.
    LaunchedEffect(actif) {
        // The reset runs before the early return, so an inactive illustration always shows the
        // signed-out state with no thumbnail.
        connecte = false
        if (!actif) return@LaunchedEffect
        delay(1500)
        while (true) {
            connecte = true
            // One full cycle lasts 2.2 + 1.5 = 3.7 s. The first sign-in appears 1.5 s after
            // activation.
            delay(2200); connecte = false
            if (!actif) break
            delay(1500)
        }
    }
    val infinite = rememberInfiniteTransition(label = "google")
    // The scale swings between 1 and 1.05, taking 700 ms each way (1.4 s round trip). The
    // transition keeps running while signed in, but its value is only used while signed out.
    val pulse by infinite.animateFloat(1f, 1.05f,
        infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "pulse")
    Telephone(color) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            MotPowtvGuide(22)
            Spacer(Modifier.height(22.dp))

            // Bouton « Google » : pleine taille une fois connecté, sinon pulsation
            Box(
                Modifier.scale(if (connecte) 1f else pulse).clip(RoundedCornerShape(50))
                    .background(WhiteBg).padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BasicText("G", style = TextStyle(color = GColor, fontSize = 13.sp, fontWeight = FontWeight.Black))
                    Spacer(Modifier.width(6.dp))
                    // maxLines = 1 keeps the pill on a single line whatever the label length.
                    BasicText(guide.google,
                        style = TextStyle(color = ButtonText, fontSize = 10.sp, fontWeight = FontWeight.SemiBold), maxLines = 1)
                }
            }
            Spacer(Modifier.height(14.dp))

            // Ligne de hauteur fixe : l'apparition de la vignette ne décale pas le bouton
            Box(Modifier.height(26.dp)) {
                AnimatedVisibility(visible = connecte,
                    enter = scaleIn(spring(dampingRatio = 0.5f)) + fadeIn(),
                    exit = fadeOut()) {
                    IllusCompteContent(guide)
                }
            }
        }
    }
}

@Composable
private fun IllusCompteContent(guide: LibellesGuide) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        BasicText(guide.nom)
        BasicText(guide.courriel)
        BasicText(guide.compte)
    }
}

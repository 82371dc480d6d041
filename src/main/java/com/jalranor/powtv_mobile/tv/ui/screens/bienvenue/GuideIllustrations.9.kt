package com.jalranor.powtv_mobile.tv.ui.screens.bienvenue

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

private val GuideRouge = Color(0xFFE50914)

/** Illustration animee : ajout de playlist. */
@Composable
private fun IllusPlaylist(color: Color, guide: LibellesGuide, actif: Boolean) {
    // Un champ qui se remplit lettre par lettre, puis recommence.
    val url = "http://mon-fournisseur.tv/get.php"
    var n by remember { mutableIntStateOf(0) }
    // Keyed on actif, so toggling it cancels the running loop at its current delay and starts
    // over. n is reset before the check, so an inactive card always shows an empty field.
    LaunchedEffect(actif) {
        n = 0
        if (!actif) return@LaunchedEffect
        while (true) {
            // 45 ms per character; the 33-character URL takes about 1.5 s to type, then stays full
            // for 1.6 s and empty for 0.4 s.
            for (i in 1..url.length) { n = i; delay(45) }
            delay(1600)
            n = 0
            delay(400)
        }
    }
    // Curseur clignotant pendant la saisie.
    val trans = rememberInfiniteTransition(label = "curseur")
    val curseur by trans.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(500), repeatMode = RepeatMode.Reverse),
        label = "c",
    )
    // This one flag drives both the hidden cursor and the lit button, so both switch on the same
    // frame the last character appears.
    val termine = n == url.length

    Box(
        modifier = Modifier
            .width(260.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFF15151B))
            .border(1.dp, color.copy(alpha = 0.45f), RoundedCornerShape(20.dp))
            .padding(18.dp),
    ) {
        Column {
            BasicText(
                text = guide.nouvellePlaylist,
                style = TextStyle(color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold),
            )
            Spacer(Modifier.height(12.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF0B0B0F))
                    .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 10.dp, vertical = 9.dp),
            ) {
                // n stays within 0..url.length, so take never cuts past the end. The bar only
                // shows while curseur is above 0.5, which is about 500 ms of each 1 s up-and-down
                // cycle, and never once typing is done.
                BasicText(
                    text = url.take(n) + if (!termine && curseur > 0.5f) "|" else "",
                    style = TextStyle(color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp),
                    maxLines = 1,
                )
            }
            Spacer(Modifier.height(12.dp))
            // Bouton qui s'allume des que l'URL est complete.
            Box(
                modifier = Modifier
                    .align(Alignment.End)
                    .clip(RoundedCornerShape(50))
                    .background(if (termine) GuideRouge else Color.White.copy(alpha = 0.10f))
                    .padding(horizontal = 16.dp, vertical = 7.dp),
            ) {
                BasicText(
                    text = guide.ajouter,
                    style = TextStyle(
                        color = if (termine) Color.White else Color.White.copy(alpha = 0.5f),
                        fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    ),
                )
            }
        }
    }
}

/** Tableau de bord anime : un compteur qui s'incremente + un graphique. */
@Composable
private fun IllusDashboard(color: Color, guide: LibellesGuide) {
    // Deux compteurs qui montent progressivement vers leur valeur finale.
    var cible by remember { mutableStateOf(0f) }
    LaunchedEffect(Unit) {
        while (true) {
            cible = 1f
            kotlinx.coroutines.delay(100)
            cible = 0f
            kotlinx.coroutines.delay(100)
        }
    }
    val facteur by androidx.compose.animation.core.animateFloatAsState(
        targetValue = cible,
        animationSpec = androidx.compose.animation.core.tween(durationMillis = 1400),
        label = "compteur",
    )

    // Truncation, not rounding: at facteur 0.5 this gives 21 and 43, and the final 42 and 87 only
    // show at exactly 1.
    val enligne = (42 * facteur).toInt()
    val pct = (87 * facteur).toInt()
    // Hauteurs de barres du graphique (stables).
    val barres = remember { intArrayOf(40, 62, 50, 78, 66, 90, 58) }

    Box(
        modifier = Modifier
            .width(280.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFF24211B))
            .border(1.dp, color.copy(alpha = 0.45f), RoundedCornerShape(20.dp))
            .padding(18.dp),
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BasicText(text = "Synthèse", style = TextStyle(color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold))
            }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Equal weights keep both stat tiles the same width whatever their text length.
                Stat(label = guide.chaines, valeur = "$enligne", modifier = Modifier.weight(1f))
                Stat(label = "Disponibilité", valeur = "$pct%", modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(14.dp))
            // Graphique : barres qui montent une a une.
            Row(verticalAlignment = Alignment.Bottom) {
                barres.forEachIndexed { i, h ->
                    val visible = facteur > (i.toFloat() / barres.size.toFloat())
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 4.dp)
                            .weight(1f)
                            .height(if (visible) h.dp else 0.dp)
                            .clip(RoundedCornerShape(50))
                            .background(color.copy(alpha = 0.7f)),
                    )
                }
            }
        }
    }
}

/**
 * Value above its label. Width comes from the caller's modifier, and clip runs before background
 * so the fill follows the rounded corners.
 */
@Composable
private fun Stat(label: String, valeur: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.04f))
            .padding(horizontal = 10.dp, vertical = 10.dp),
    ) {
        BasicText(text = valeur, style = TextStyle(color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold))
        BasicText(text = label, style = TextStyle(color = Color.White.copy(alpha = 0.5f), fontSize = 10.sp))
    }
}

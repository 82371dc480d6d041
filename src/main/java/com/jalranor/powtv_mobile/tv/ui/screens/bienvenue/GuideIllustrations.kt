/*
 * Draws the animated illustrations shown on each step of the welcome guide, on a dark background
 * with drifting halos (FondGuide). IllustrationGuideAnimee picks one illustration by type and
 * gives it an elastic zoom each time `actif` turns true. Most illustrations run a LaunchedEffect
 * keyed on `actif`. It resets their state, then loops through timed state changes while the step
 * is shown, and it restarts whenever `actif` changes. Infinite transitions drive the continuous
 * pulses, blinks and scans. Telephone, PastilleConnecte and MotPowtvGuide are shared building
 * blocks, and GuideRouge and GuideVert are the common accent colours.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.bienvenue

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalranor.powtv_mobile.data.model.AvatarsPowtv
import kotlinx.coroutines.delay

/**
 * Shared accent colours. GuideRouge marks the brand dot, the QR scan line, the selected-profile
 * ring and the active playlist button. GuideVert marks the "connected" chip and the ready card.
 * They hold the same values as the first and last entries of GuideTeintes.
 */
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
    // `a` runs linearly from 0 to 1 in 9 s, then back again (Reverse). The halo positions
    // therefore turn around smoothly instead of jumping back to their start.
    val t = rememberInfiniteTransition(label = "fond")
    val a by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(9000, easing = LinearEasing), RepeatMode.Reverse),
        label = "a",
    )
    Canvas(modifier.fillMaxSize()) {
        drawRect(Color.Black)
        val rayon1 = size.maxDimension * 0.75f
        // The first halo slides horizontally between 15 % and 40 % of the width. For example, with
        // a = 0.5 on a 1000 px wide canvas, the centre is at x = 275 px.
        val centre1 = Offset(size.width * (0.15f + 0.25f * a), size.height * 0.18f)
        // The gradient radius equals the circle radius, so the colour reaches full transparency
        // exactly at the circle's edge and no hard rim is visible.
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
        // The second halo moves the other way, from 90 % to 70 % of the width, and is fainter
        // (alpha 0.22 against 0.42). The two halos therefore never drift in step.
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
    // fontSize is taken as an Int and turned into sp. The negative letter spacing with the Black
    // weight packs the letters tightly, and only the final dot is red.
    BasicText(
        text = buildAnnotatedString {
            withStyle(SpanStyle(color = Color.White)) { append("powtv") }
            withStyle(SpanStyle(color = GuideRouge)) { append(".") }
        },
        modifier = modifier,
        style = TextStyle(fontSize = fontSize.sp, fontWeight = FontWeight.Black, letterSpacing = (-1).sp),
    )
}

/**
 * Wraps the illustration chosen by `type` in a scale animation. `remember(actif)` creates a fresh
 * Animatable on every change of `actif`. When the step becomes active it starts at 0.82 and
 * springs to 1. A damping ratio of 0.55 is below 1, so it overshoots slightly before settling.
 * When the step is inactive it is created at 1 and never animates.
 */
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
        if (actif) zoom.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 200f))
    }

    // The scale applies to the whole illustration, so the children keep their own layout and are
    // only drawn larger or smaller.
    Box(modifier = modifier.scale(zoom.value), contentAlignment = Alignment.Center) {
        when (type) {
            IllustrationGuide.Bienvenue -> IllusBienvenue(color)
            IllustrationGuide.Compte -> IllusCompte(color, libelles, actif)
            IllustrationGuide.Qr -> IllusQr(color, libelles, actif)
            IllustrationGuide.Profils -> IllusProfils(color, libelles, actif)
            IllustrationGuide.Playlist -> IllusPlaylist(color, libelles, actif)
            // IllusPret receives only the active flag; it uses neither the accent colour nor any
            // labels.
            IllustrationGuide.Pret -> IllusPret(actif)
        }
    }
}

/**
 * Three rings grow out of the centre and fade, behind a soft glow and the brand word. It has no
 * `actif` input, so its animation runs for as long as it is composed.
 */
@Composable
private fun IllusBienvenue(color: Color) {
    // Vagues concentriques + marque.
    val t = rememberInfiniteTransition(label = "anneaux")
    Box(modifier = Modifier.size(240.dp), contentAlignment = Alignment.Center) {
        // Each ring gets its own animated value. The start is offset by i × 900 ms (0, 900, 1800),
        // so the rings leave the centre one after another rather than together.
        repeat(3) { i ->
            val d = t.animateFloat(
                0f, 1f,
                infiniteRepeatable(tween(2700, delayMillis = i * 900, easing = LinearEasing)),
                label = "p$i",
            )
            // Scale goes from 0.35 to 1 while alpha goes from 1 to 0. At d = 0.5 the ring is drawn
            // at 0.675 × 240 dp ≈ 162 dp with half opacity, so each ring vanishes just as it
            // reaches full size.
            Box(
                modifier = Modifier
                    .size(240.dp)
                    .scale(0.35f + 0.65f * d.value)
                    .alpha(1f - d.value)
                    .border(2.dp, color, CircleShape)
            )
        }
        // A fixed 150 dp glow disc, a radial gradient from the accent at 35 % alpha to
        // transparent, sits under the brand word.
        Box(
            modifier = Modifier
                .size(150.dp)
                .clip(CircleShape)
                .background(Brush.radialGradient(listOf(color.copy(alpha = 0.35f), Color.Transparent)))
        )
        MotPowtvGuide(46)
    }
}

/**
 * Colours of the mock sign-in button: white pill, near-black label, blue "G".
 */
private val WhiteBg = Color(0xFFFFFFFF)
private val ButtonText = Color(0xFF111111)
private val GColor = Color(0xFF4285F4)

/**
 * Phone mock-up with a pulsing sign-in button. While `connecte` is true, the account details
 * appear below it. The cycle is 1.5 s signed out, then 2.2 s signed in, repeated; the whole cycle
 * lasts 3.7 s.
 */
@Composable
private fun IllusCompte(color: Color, guide: LibellesGuide, actif: Boolean) {
    var connecte by remember { mutableStateOf(false) }
    // Relancé quand `actif` change : `connecte` repart de false, puis alterne
    // (1,5 s déconnecté, 2,2 s connecté) tant que l'illustration est active.
    LaunchedEffect(actif) {
        connecte = false
        if (!actif) return@LaunchedEffect
        delay(1500)
        while (true) {
            connecte = true
            delay(2200); connecte = false
            if (!actif) break
            delay(1500)
        }
    }
    val infinite = rememberInfiniteTransition(label = "google")
    // `pulse` swings the button's scale between 1 and 1.05 every 700 ms. It is applied only while
    // signed out, so the button stops pulsing while the account is shown.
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
                // The "G" letter and the localized label sit on one centred line. maxLines = 1
                // keeps a long translation from wrapping inside the pill.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BasicText("G", style = TextStyle(color = GColor, fontSize = 13.sp, fontWeight = FontWeight.Black))
                    Spacer(Modifier.width(6.dp))
                    BasicText(guide.google,
                        style = TextStyle(color = ButtonText, fontSize = 10.sp, fontWeight = FontWeight.SemiBold), maxLines = 1)
                }
            }
            Spacer(Modifier.height(14.dp))

            // Ligne de hauteur fixe : l'apparition de la vignette ne décale pas le bouton
            Box(Modifier.height(26.dp)) {
                androidx.compose.animation.AnimatedVisibility(visible = connecte,
                    enter = scaleIn(spring(dampingRatio = 0.5f)) + fadeIn(),
                    exit = fadeOut()) {
                    IllusCompteContent(guide)
                }
            }
        }
    }
}

/**
 * Three small account lines (name, email, account), each capped at one line. The email is dimmed
 * to 60 % white. The whole block is meant to sit inside the fixed 26 dp row that IllusCompte
 * reserves for it.
 */
@Composable
private fun IllusCompteContent(guide: LibellesGuide) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        val style = TextStyle(color = Color.White, fontSize = 7.sp, lineHeight = 8.sp)
        BasicText(guide.nom, style = style.copy(fontWeight = FontWeight.Bold), maxLines = 1)
        BasicText(guide.courriel, style = style.copy(color = Color.White.copy(alpha = 0.6f)), maxLines = 1)
        BasicText(guide.compte, style = style, maxLines = 1)
    }
}

// Getter and setter for a boolean held in a Compose state used by IllusCompte.

private fun readIllusCompteState(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeIllusCompteState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Illustration QR : grille 21x21, ligne de scan animée, puis pastille « connecté ».
@Composable
private fun IllusQr(color: Color, guide: LibellesGuide, actif: Boolean) {
    // The state is kept as a MutableState object and read through `.value` inside
    // AnimatedVisibility. The read happens during composition, so each write in the effect
    // recomposes that part of the layout.
    val connecte = remember { mutableStateOf(false) }
    // Tant que actif : attente, pastille affichée 2 s, puis masquée.
    LaunchedEffect(actif) {
        connecte.value = false
        if (!actif) return@LaunchedEffect
        // Timing loop: wait 2.2 s, show the chip for 2 s, hide it, wait 2.2 s, and so on. A full
        // cycle is 4.2 s.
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
    // `scan` eases from 0 to 1 in 1.6 s and back (Reverse), so the line sweeps down and up,
    // slowing near the top and the bottom.
    val scan = t.animateFloat(0f, 1f, infiniteRepeatable(tween(1600, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "y")
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(176.dp).clip(RoundedCornerShape(18.dp)).background(Color.White).padding(14.dp)) {
            Canvas(Modifier.fillMaxSize()) {
                val n = 21
                // Cell size comes from the canvas width, so the 21 × 21 grid always fills the
                // padded white square. For example, a 294 px wide canvas gives dm = 14 px.
                val dm = size.width / n
                for (i in 0 until n) for (j in 0 until n) {
                    // Only dark modules are drawn. Light modules are the white background of the
                    // enclosing Box showing through.
                    if (estModuleQr(i, j)) drawRect(Color(0xFF111111), Offset(i * dm, j * dm), Size(dm, dm))
                }
                // The scan line's y position is the canvas height times the animated fraction. At
                // scan = 0.5 it crosses the middle of the code.
                val yy = size.height * scan.value
                // The line extends 8 px past each side, so its rounded caps are cut by the clip at
                // the padding edge rather than ending inside the code.
                drawLine(GuideRouge, Offset(-8f, yy), Offset(size.width + 8f, yy), 4f, cap = StrokeCap.Round)
                // A 40 px red glow trails above the line. Near the top the band is shortened so it
                // never starts above y = 0. For example, with yy = 25 the rectangle starts at 0
                // and is 25 px tall.
                drawRect(Brush.verticalGradient(listOf(Color.Transparent, GuideRouge.copy(alpha = 0.18f)), startY = yy - 40f, endY = yy), Offset(0f, (yy - 40f).coerceAtLeast(0f)), Size(size.width, 40f.coerceAtMost(yy)))
            }
        }
        Spacer(Modifier.height(14.dp))
        Box(Modifier.height(26.dp)) {
            // initialScale = 0 makes the chip pop up from nothing with a bouncy spring (damping
            // 0.5) while fading in.
            androidx.compose.animation.AnimatedVisibility(visible = connecte.value, enter = scaleIn(spring(dampingRatio = 0.5f), initialScale = 0f) + fadeIn(), exit = fadeOut()) {
                PastilleConnecte(guide.connecte)
            }
        }
    }
}

// ══════════════ QR-Code Requin ───────────────────────────────────────────────────────

// Module "données" : déterministe basé sur col*7+row*13+col*row, seuil 2/5.
private fun estModuleQr(col: Int, row: Int): Boolean {
    // Finder-pattern test for a 7 × 7 window whose top-left corner is (ox, oy). It returns null
    // when the cell lies outside the window, so the caller can chain several windows.
    fun repere(col: Int, row: Int, ox: Int, oy: Int): Boolean? {
        val c = col - ox
        val r = row - oy
        // c and r are coordinates relative to the window. Any value outside 0..6 means this finder
        // pattern does not cover the cell.
        if (c < 0 || c >= 7 || r < 0 || r >= 7) return null
        // Contour extérieur
        if (c == 0 || c == 6 || r == 0 || r == 6) return true
        // Carré intérieur 3x3
        if (c in 2..4 && r in 2..4) return true
        return false  // espace blanc intérieur 1 cellule
    }

    // Repères en haut-gauche, haut-droite, bas-gauche
    val repere = repere(col, row, 0, 0)
        ?: repere(col, row, 14, 0)
        ?: repere(col, row, 0, 14)
    // The three windows at (0,0), (14,0) and (0,14) do not overlap. The elvis chain therefore
    // returns the single matching pattern's answer, or null when the cell belongs to none.
    if (repere != null) return repere
    // Zone protégée libre autour des repères
    if (col in 0..7 && row in 0..7) return false
    // The same clear zone for the top-right pattern: columns 13 to 20, rows 0 to 7.
    if (col in 13..20 && row in 0..7) return false
    // Cells that get past this check fall into the data formula. For example, (10,10) gives
    // 70+130+100 = 300 and 300 % 5 = 0 < 2, so the cell is dark. (9,8) gives 239 and 239 % 5 = 4,
    // so the cell is light.
    if (col in 0..7 && row in 13..20) return false
    // Module données déterministe
    return ((col * 7 + row * 13 + col * row) % 5) < 2
}

// Row of avatar circles that pop in one after another under the "who is watching" heading;
// the middle one is shown as selected with a pulsing ring.
@Composable
private fun IllusProfils(teinte: Color, guide: LibellesGuide, actif: Boolean) {
    // Avatar keys, in display order. The second entry (index 1) is the one drawn as selected.
    val profils = listOf("heros/titan", "enfants/licorne", "heros/vesper")
    val visibles = remember { mutableIntStateOf(0) }
    LaunchedEffect(actif) {
        visibles.intValue = 0
        if (!actif) return@LaunchedEffect
        // Reveals one avatar every 260 ms. Index i is shown once visibles > i, so the avatars
        // appear at 260, 520 and 780 ms. The effect does not loop.
        repeat(3) { i -> delay(260); visibles.intValue = i + 1 }
    }
    // The ring's alpha moves between 0.35 and 1 every 900 ms, giving the selected avatar a
    // breathing outline.
    val halo = rememberInfiniteTransition(label = "choix").animateFloat(
        0.35f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "halo",
    )
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        BasicText(guide.quiRegarde, style = TextStyle(Color.White, 18.sp, FontWeight.Bold))
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            profils.forEachIndexed { i, cle ->
                val choisi = i == 1
                // The slot keeps its size even while the avatar is hidden, so the row does not
                // shift as avatars appear. The selected slot is 84 dp and the others are 68 dp.
                Box(Modifier.size(if (choisi) 84.dp else 68.dp), contentAlignment = Alignment.Center) {
                    androidx.compose.animation.AnimatedVisibility(
                        visible = visibles.intValue > i,
                        enter = scaleIn(spring(dampingRatio = 0.45f, stiffness = 400f)) + fadeIn(),
                        exit = scaleOut() + fadeOut(),
                    ) {
                        // Order matters here. The border is drawn on the full slot, then the 5 dp
                        // padding insets the clip, so the ring sits outside the circular image
                        // with a gap between them. The gradient from the accent to dark fills the
                        // circle behind the image.
                        Box(
                            Modifier.fillMaxSize()
                                .then(if (choisi) Modifier.border(3.dp, GuideRouge.copy(alpha = halo.value), CircleShape) else Modifier)
                                .padding(if (choisi) 5.dp else 0.dp)
                                .clip(CircleShape)
                                .background(Brush.linearGradient(listOf(teinte, Color(0xFF1A1A22)))),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Each key is prefixed with "powtv:" before AvatarsPowtv turns it into
                            // an image URL. The image is cropped to fill the circle.
                            AsyncImage(
                                model = AvatarsPowtv.url("powtv:$cle"),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Illustration animee : ajout de playlist. */
@Composable
private fun IllusPlaylist(color: Color, guide: LibellesGuide, actif: Boolean) {
    // Un champ qui se remplit lettre par lettre, puis recommence.
    val url = "http://mon-fournisseur.tv/get.php"
    // `n` is the number of characters currently shown. It is reset to 0 whenever the step starts
    // or stops.
    var n by remember { mutableIntStateOf(0) }
    LaunchedEffect(actif) {
        n = 0
        if (!actif) return@LaunchedEffect
        while (true) {
            // Typing adds one character every 45 ms. With the 33-character string this takes about
            // 1.5 s. The full text then stays for 1.6 s, and the field is empty for 0.4 s before
            // typing starts again.
            for (i in 1..url.length) { n = i; delay(45) }
            delay(1600)
            n = 0
            delay(400)
        }
    }
    // Curseur clignotant pendant la saisie.
    val trans = rememberInfiniteTransition(label = "curseur")
    // `curseur` ramps from 0 to 1 in 500 ms and back. The cursor is shown only above 0.5, so it
    // blinks on and off roughly every half second.
    val curseur by trans.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(500), repeatMode = RepeatMode.Reverse),
        label = "c",
    )
    // `termine` is true only while the whole string is displayed. It drives both the hidden cursor
    // and the highlighted button.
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
                // take(n) displays the typed prefix. The cursor bar is appended only while typing
                // is in progress and the blink is in its visible half.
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
                // The label is dimmed to 50 % white until the text is complete, then turns fully
                // white on the red button.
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
    // `cible` switches between 1 and 0 every 100 ms. animateFloatAsState retargets on each switch,
    // starting from wherever `facteur` currently is, along a 1400 ms tween.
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

    // Both counters scale with `facteur` and are truncated. For example, facteur = 0.5 gives 21
    // online and 43 %.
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
                Stat(label = guide.chaines, valeur = "$enligne", modifier = Modifier.weight(1f))
                Stat(label = "Disponibilité", valeur = "$pct%", modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(14.dp))
            // Graphique : barres qui montent une a une.
            Row(verticalAlignment = Alignment.Bottom) {
                // Bar i is drawn only when facteur > i / 7. For example, facteur = 0.3 shows bars
                // 0, 1 and 2 (thresholds 0, 0.143 and 0.286), and the other bars collapse to zero
                // height.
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
 * Statistic tile: a large value above a dimmed small label. The caller passes a weight modifier so
 * that two tiles share a row equally.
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

// Illustration : prêt (0 % → 100 %, puis carte verte, en boucle)
@Composable
private fun IllusPret(visible: Boolean) {
    // `prog` is the ring fill from 0 to 1. `done` switches the centre from the percentage to the
    // green card.
    val prog   = remember { Animatable(0f) }
    var done   by remember { mutableStateOf(false) }

    LaunchedEffect(visible) {
        // When `visible` turns false, the effect only returns. `prog` and `done` keep the values
        // they had when the previous effect was cancelled.
        if (!visible) return@LaunchedEffect
        done = false
        prog.snapTo(0f)
        while (true) {
            // One cycle: fill over 1.8 s, show the card for 2.2 s, then snap back to empty and
            // repeat. A full cycle lasts 4 s.
            prog.animateTo(1f, tween(1800, easing = FastOutSlowInEasing))
            done = true
            delay(2200)
            if (!visible) break
            done = false; prog.snapTo(0f)
        }
    }

    Box(Modifier.size(190.dp), Alignment.Center) {
        // ── Arc de progression sweep-gradient ────────────────────────────────────
        Canvas(Modifier.fillMaxSize()) {
            // Faint full-circle track drawn under the progress arc. The stroke width is 14 px, not
            // dp.
            drawArc(
                  Color.White.copy(.10f),
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter  = false,
                style      = Stroke(14f),
            )
            // The arc starts at -90°, which is the top, and sweeps clockwise by 360° × prog. For
            // example, prog = 0.25 draws a quarter from the top to the right side.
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
            // The percentage is truncated, so prog = 0.567 shows "56 %". It shows only while
            // `done` is false, so it never overlaps the card.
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
            // A rounded card with a green gradient pops in from scale 0 with a bouncy spring
            // (damping 0.4) when a fill completes.
            Box(
                Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(Brush.linearGradient(listOf(GuideVert, GuideVert.copy(alpha = .75f))))
                    .padding(horizontal = 28.dp, vertical = 16.dp),
                Alignment.Center,
            ) { BasicText("Prêt !", style = TextStyle(Color.Black, 20.sp, FontWeight.Black)) }
        }
    }
}

// Cadre de telephone stylise, bordure en degrade depuis la couleur d'accent
@Composable

private fun Telephone(color: Color, content: @Composable () -> Unit) {
    // Phone frame, 150 × 230 dp, with 28 dp rounded corners. Its border blends from the accent
    // colour to faint white, and the content is centred in the frame.
    Box(
        Modifier.size(150.dp, 230.dp)
            .clip(RoundedCornerShape(28.dp)).background(Color(0xFF0E0E13))
            .border(3.dp, Brush.linearGradient(listOf(color, Color.White.copy(alpha=0.25f))), RoundedCornerShape(28.dp)),
        contentAlignment = Alignment.Center
    ) {
        // bouton haut du telephone (decoratif)
        Box(Modifier.align(Alignment.TopCenter).padding(top = 10.dp).size(44.dp, 6.dp).clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.15f)))
        // Content is added after the top bar. Box draws later children on top, so the content is
        // painted over the bar wherever they overlap.
        content()
    }
}

/**
 * Pill-shaped green chip showing a dot and the given text. The QR illustration uses it to signal a
 * successful connection.
 */
@Composable
fun PastilleConnecte(s: String) {
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(GuideVert.copy(alpha = 0.18f)).border(1.dp, GuideVert.copy(alpha=0.6f), RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(GuideVert))
        Spacer(Modifier.width(6.dp))
        BasicText(s, style = TextStyle(color = GuideVert, fontSize = 11.sp, fontWeight = FontWeight.Bold))
    }
}

/*
 * Shows a full-screen TV screensaver. A slideshow of images crossfades every 13 seconds, each
 * image slowly zooming and drifting, with dark gradient veils, a clock, a caption, the brand word
 * and a short exit hint drawn on top. EcranVeilleTv holds the current index, and a LaunchedEffect
 * keyed on the list advances it and preloads the next image through Coil. That single index drives
 * both the image Crossfade and the caption AnimatedContent, so they change together. With an empty
 * list, an animated red-glow background replaces the slideshow and the clock moves to the centre
 * at a larger size.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.veille

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.Coil
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.jalranor.powtv_mobile.data.veille.ImageVeille
import com.jalranor.powtv_mobile.tv.R
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Durées de l'économiseur : affichage de chaque image et fondu entre deux images.
private const val DUREE_IMAGE_MS = 13_000L
/**
 * Kept as Int because tween takes Int milliseconds. ImageGlissante also adds it to DUREE_IMAGE_MS
 * so an image keeps moving through its fade-out.
 */
private const val DUREE_FONDU_MS = 2200

/**
 * Shared by the brand dot, the caption bar and the first glow of FondLueurs.
 */
private val RougeMarque = Color(0xFFE50914)
private val Anton = FontFamily(Font(R.font.anton))

/**
 * L'économiseur d'écran TV : diaporama plein écran de [images], avec
 * mouvement Ken Burns discret, heure/date géantes et le mot-marque.
 * Tant que [images] est vide, un fond animé sert de repli.
 */
@Composable
fun EcranVeilleTv(
    images: List<ImageVeille>,
    modifier: Modifier = Modifier,
    /** Aide discrète expliquant comment quitter l'économiseur. */
    afficherAide: Boolean = true
) {
    // Position in images. It only grows modulo images.size, and it goes back to 0 whenever a new
    // list arrives.
    var index by remember { mutableIntStateOf(0) }
    val contexte = LocalContext.current

    // Avance automatiquement + préchargement de l'image suivante, pour que
    // chaque fondu s'enchaîne sans le moindre temps de chargement visible.
    LaunchedEffect(images) {
        // Resetting on each new list keeps index inside the new bounds. An index of 7 left over
        // from a longer list would be out of range for a list of 3.
        index = 0
        // With 0 or 1 image there is nothing to rotate, so the effect ends and index stays 0.
        if (images.size < 2) return@LaunchedEffect
        while (true) {
            // The next image is chosen before the delay so it downloads while the current one is
            // on screen. With 3 images and index 2, (2+1)%3 = 0 wraps back to the first.
            val suivante = images[(index + 1) % images.size]
            // enqueue is not awaited, so a slow network never stretches the 13-second rhythm. The
            // request only warms Coil's caches for the later AsyncImage with the same URL.
            Coil.imageLoader(contexte).enqueue(
                ImageRequest.Builder(contexte).data(suivante.url).build()
            )
            delay(DUREE_IMAGE_MS)
            // Changing index here is what triggers both the Crossfade and the caption transition
            // below.
            index = (index + 1) % images.size
        }
    }

    // Children are stacked in order: image or glow, the two veils, then clock, caption, brand word
    // and hint on top.
    Box(modifier = modifier.fillMaxSize().background(Color.Black)) {
        if (images.isEmpty()) {
            // Aucune image : fond animé de repli.
            FondLueurs()
        } else {
            // During the 2200 ms fade, Crossfade composes both the outgoing and the incoming
            // index. Each keeps its own ImageGlissante, so the old image keeps drifting while it
            // fades. getOrNull guards an index that a shorter new list no longer contains.
            Crossfade(
                targetState = index,
                animationSpec = tween(DUREE_FONDU_MS),
                label = "veilleImage"
            ) { i ->
                val image = images.getOrNull(i) ?: return@Crossfade
                // Ken Burns : zoom lent + légère dérive, dont le sens
                // alterne d'une image à l'autre.
                ImageGlissante(image = image, sens = if (i % 2 == 0) 1f else -1f)
            }
        }

        // Voiles : assombrissent le haut, le bas et la gauche pour la lisibilité du texte.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Black.copy(alpha = 0.35f),
                        0.35f to Color.Transparent,
                        0.60f to Color.Transparent,
                        1f to Color.Black.copy(alpha = 0.88f)
                    )
                )
        )
        // Darkens the left side, behind the caption block anchored bottom-left.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        0f to Color.Black.copy(alpha = 0.55f),
                        0.45f to Color.Transparent,
                        1f to Color.Transparent
                    )
                )
        )

        // Horloge : géante au centre sans image, sinon ancrée en haut à droite.
        Horloge(
            centre = images.isEmpty(),
            modifier = Modifier.align(
                if (images.isEmpty()) Alignment.Center else Alignment.TopEnd
            )
        )

        // Légende avec fondu croisé au changement d'image.
        if (images.isNotEmpty()) {
            // The target is the image itself, so the caption changes with index. The fade-in is
            // delayed 600 ms, the length of the fade-out, so the old title is gone before the new
            // one appears.
            AnimatedContent(
                targetState = images.getOrNull(index),
                transitionSpec = {
                    fadeIn(tween(1200, delayMillis = 600)) togetherWith fadeOut(tween(600))
                },
                label = "veilleTitre",
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 64.dp, bottom = 56.dp)
            ) { image ->
                if (image != null) {
                    // Shown only for a non-null image, so a stale index renders an empty caption
                    // rather than failing.
                    Legende(image)
                }
            }
        }

        // Sits bottom-right, opposite the caption, a little lower (52 dp against 56 dp).
        MotMarque(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 64.dp, bottom = 52.dp)
        )

        // The hint state lives only while afficherAide is true. If it turns false and then true
        // again, remember starts over and the hint reappears for another 4 seconds.
        if (afficherAide) {
            var aide by remember { mutableStateOf(true) }
            // Keyed on Unit, so it runs once each time this block enters composition and never
            // restarts on recomposition.
            LaunchedEffect(Unit) {
                delay(4000)
                aide = false
            }
            // Fades in over 600 ms at first display and out over 900 ms once aide turns false.
            AnimatedVisibility(
                visible = aide,
                enter = fadeIn(tween(600)),
                exit = fadeOut(tween(900)),
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 22.dp)
            ) {
                val quitter = stringResource(
                    com.jalranor.powtv_mobile.core.R.string.screensaver_leave
                )
                // A 999 dp radius exceeds half the text height, so the shape clamps into a pill.
                Text(
                    text = quitter,
                    color = Color.White.copy(alpha = 0.7f),
                    style = TextStyle(
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        shadow = Shadow(Color.Black.copy(alpha = 0.8f), blurRadius = 12f)
                    ),
                    modifier = Modifier
                        .background(
                            Color.Black.copy(alpha = 0.35f),
                            androidx.compose.foundation.shape.RoundedCornerShape(999.dp)
                        )
                        .padding(horizontal = 18.dp, vertical = 8.dp)
                )
            }
        }
    }
}

/** Image plein cadre avec mouvement Ken Burns lent, sur la durée de l'image et du fondu. */
@Composable
private fun ImageGlissante(image: ImageVeille, sens: Float) {
    // Keyed on the URL, so a different image gets a fresh Animatable starting at 0, while the same
    // image keeps its progress across recompositions.
    val avance = remember(image.url) { Animatable(0f) }
    LaunchedEffect(image.url) {
        // Runs 13000 + 2200 = 15200 ms, matching how long an image is visible from the start of
        // its fade-in to the end of its fade-out.
        avance.animateTo(1f, tween(DUREE_IMAGE_MS.toInt() + DUREE_FONDU_MS, easing = LinearEasing))
    }
    // Total drift range in pixels, converted once from 34 dp with the current screen density.
    val decalage = with(LocalDensity.current) { 34.dp.toPx() }
    AsyncImage(
        model = image.url,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                // Reading the value inside graphicsLayer updates only the layer each frame, not
                // the composition.
                val p = avance.value
                // Scale grows linearly from 1.06 at p = 0 to 1.15 at p = 1.
                val echelle = 1.06f + 0.09f * p
                scaleX = echelle
                scaleY = echelle
                // Dérive horizontale dans le sens donné, légère dérive verticale vers le haut.
                val centre = p - 0.5f
                // centre runs from -0.5 to 0.5, so the drift is symmetric. With sens = 1 the image
                // moves from -17 dp to +17 dp horizontally.
                translationX = sens * decalage * centre
                // Vertical drift is 34 × 0.35 = 11.9 dp in total, from +5.95 dp down to -5.95 dp,
                // so the image rises.
                translationY = -decalage * 0.35f * centre
            }
    )
}

/** Fond vivant sans image : deux nappes rouges très dépolies, dérivant lentement. */
@Composable
private fun FondLueurs() {
    // a goes from 0 to 1 over 18 s and then reverses, so one full back-and-forth takes 36 s.
    val transition = rememberInfiniteTransition(label = "lueurs")
    val a by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(18000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "a"
    )
    // drawBehind reads a only while drawing, so each frame redraws the gradients without
    // recomposing.
    Box(
        modifier = Modifier.fillMaxSize().drawBehind {
            // Positions and radii are fractions of the canvas size, so the layout scales to any
            // screen.
            val w = size.width
            val h = size.height
            // The brand-red glow moves from (0.2w, 0.75h) at a = 0 to (0.45w, 0.55h) at a = 1.
            drawRect(
                Brush.radialGradient(
                    listOf(RougeMarque.copy(alpha = 0.22f), Color.Transparent),
                    center = Offset(w * (0.2f + 0.25f * a), h * (0.75f - 0.2f * a)),
                    radius = w * 0.55f
                )
            )
            // The darker glow moves the other way, from (0.85w, 0.2h) to (0.65w, 0.45h).
            drawRect(
                Brush.radialGradient(
                    listOf(Color(0xFF7A0A12).copy(alpha = 0.28f), Color.Transparent),
                    center = Offset(w * (0.85f - 0.2f * a), h * (0.2f + 0.25f * a)),
                    radius = w * 0.5f
                )
            )
        }
    )
}

/** Heure + date complète, mises à jour à chaque minute. */
@Composable
private fun Horloge(centre: Boolean, modifier: Modifier = Modifier) {
    // The time is held as a state value, so the two formatted strings below recompute only when it
    // changes.
    var maintenant by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Compteur incrémenté à chaque minute, sert à choisir le décalage anti-marquage.
    var minute by remember { mutableIntStateOf(0) }
    // The loop stops when Horloge leaves composition, because the effect's coroutine is cancelled.
    LaunchedEffect(Unit) {
        while (true) {
            // Example: if maintenant % 60000 is 42300, the delay is 60000 − 42300 + 50 = 17750 ms,
            // which wakes the loop 50 ms after the minute changes.
            maintenant = System.currentTimeMillis()
            // The first loop pass runs immediately, so the first offset used is index 1, (6, 4),
            // after one frame at (0, 0).
            minute++
            // Cale le prochain passage juste après le changement de minute.
            delay(60_000L - (maintenant % 60_000L) + 50)
        }
    }
    // SimpleDateFormat is created inside remember, so a new one is made once a minute instead of
    // on every recomposition. HH gives a 24-hour clock.
    val heure = remember(maintenant) {
        val hm = SimpleDateFormat("HH:mm", Locale.getDefault())
        hm.format(Date(maintenant))
    }
    val date = remember(maintenant) {
        val df = SimpleDateFormat("EEEE d MMMM", Locale.getDefault())
        // Capitalises the first letter of weekday names that the locale writes in lowercase, for
        // example "lundi 3 mars" becomes "Lundi 3 mars".
        df.format(Date(maintenant)).replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
        }
    }
    // Anti-marquage : l'horloge change de position à chaque minute parmi des
    // décalages fixes, pour ne jamais rester longtemps au même endroit.
    val decalages = remember { listOf(0 to 0, 6 to 4, -4 to 8, 8 to -2, -6 to -4, 2 to 6) }
    // Cycles through the six offsets in dp. At minute 7, 7 % 6 = 1 selects (6, 4).
    val (dx, dy) = decalages[minute % decalages.size]
    // One shadow is shared by the time and the date so they look the same.
    val ombre = Shadow(Color.Black.copy(alpha = 0.55f), offset = Offset(0f, 4f), blurRadius = 18f)
    // offset comes after padding, so the shift moves the whole block in both the centred and the
    // anchored layouts.
    Column(
        horizontalAlignment = if (centre) Alignment.CenterHorizontally else Alignment.End,
        modifier = modifier
            .padding(
                // Marges seulement quand l'horloge est ancrée en haut à droite.
                top = if (centre) 0.dp else 44.dp,
                end = if (centre) 0.dp else 64.dp
            )
            .offset(x = dx.dp, y = dy.dp)
    ) {
        Text(
            text = heure,
            style = TextStyle(
                color = Color.White,
                fontSize = if (centre) 150.sp else 112.sp,
                fontFamily = Anton,
                letterSpacing = (-0.02).em,
                shadow = ombre
            )
        )
        // The -6 dp offset pulls the date up under the tall Anton digits.
        Text(
            text = date,
            style = TextStyle(
                color = Color.White.copy(alpha = 0.86f),
                fontSize = if (centre) 26.sp else 22.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.02.em,
                shadow = ombre
            ),
            modifier = Modifier.offset(y = (-6).dp)
        )
    }
}

/** Bloc titre en bas à gauche : type/année au-dessus, gros titre dessous. */
@Composable
internal fun Legende(image: ImageVeille) {
    // Capped at 760 dp wide. Long titles wrap to 2 lines and then end with an ellipsis.
    Column(
        modifier = Modifier.widthIn(max = 760.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Type (série ou film) en majuscules, suivi de l'année si connue.
        val type = stringResource(
            if (image.serie) {
                com.jalranor.powtv_mobile.core.R.string.screensaver_series
            } else {
                com.jalranor.powtv_mobile.core.R.string.screensaver_movie
            }
        ).uppercase()
        // A short red bar leads the line of type and year.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .width(26.dp)
                    .height(3.dp)
                    .background(RougeMarque)
            )
            Spacer(modifier = Modifier.width(10.dp))
            // listOfNotNull drops a null year, so the line shows either the type alone or the type
            // and year joined by a spaced middle dot.
            Text(
                text = listOfNotNull(type, image.annee).joinToString("  ·  "),
                color = Color.White.copy(alpha = 0.80f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.14.em
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = image.titre,
            style = TextStyle(
                color = Color.White,
                fontSize = 44.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-0.01).em,
                shadow = Shadow(Color.Black.copy(alpha = 0.6f), offset = Offset(0f, 3f), blurRadius = 16f)
            ),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** Mot-marque « POWTV. », le point dans le rouge de la marque. */
@Composable
private fun MotMarque(modifier: Modifier = Modifier) {
    // Built as an annotated string so only the final dot takes RougeMarque, while the rest uses
    // the 0.9-alpha white of the style.
    val texte = buildAnnotatedString {
        append("POWTV")
        withStyle(SpanStyle(color = RougeMarque)) { append(".") }
    }
    Text(
        text = texte,
        style = TextStyle(
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 30.sp,
            fontFamily = Anton,
            letterSpacing = (-0.04).em
        ),
        modifier = modifier
    )
}

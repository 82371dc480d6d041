/*
 * Renders a TV actor page from the `EtatActeur` that `ActeurViewModel` emits. A fixed left panel
 * (`PanneauActeur`, then `InfosEtBio`, then `Info`) shows the portrait, facts and a biography
 * excerpt. A weighted `LazyColumn` on the right shows either an error, search or empty item, or
 * one `Rangee` of `Affiche` poster cards each for films and series. Two focus requesters are
 * shared across these pieces: `requester` sits on the retry button or on the first poster of each
 * row, and `boutonBio` sits on the biography button. The `bioIntegrale` flag opens
 * `BiographiePleinEcran` over everything, and closing it hands focus back to `boutonBio`.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.acteur

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.jalranor.powtv_mobile.core.R
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.ui.viewmodel.ActeurUi
import com.jalranor.powtv_mobile.ui.viewmodel.ActeurViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.ContenuActeurUi
import com.jalranor.powtv_mobile.ui.viewmodel.EtatActeur
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Palette shared by every composable in this file; `TexteSecondaire` is internal, so it is also
 * visible elsewhere in the module.
 */
private val Noir = Color(0xFF000000)
private val Rouge = Color(0xFFE50914)
private val Orange = Color(0xFFFF6A2B)
private val Carte = Color(0xFF141414)
internal val TexteSecondaire = Color(0xFFB3B3B3)
private val TexteDiscret = Color(0xFF8A8A8F)
private val Liseré = Color(0x33FFFFFF)

/**
 * Fiche acteur TV : photo, infos et biographie à gauche, filmographie en rangées à droite.
 * Une biographie longue s'ouvre en plein écran.
 */
@Composable
fun TvActeurScreen(
    onItemClick: (Int, StreamType) -> Unit,
    model: ActeurViewModel = hiltViewModel(),
) {
    // Each new emission of `etat` recomposes the whole screen, including the choice of list
    // content below.
    val etat by model.etat.collectAsState()
    // Attached either to the retry button (error case) or to the first poster of each row, so one
    // `requestFocus` call reaches whichever of them is composed.
    val requester = remember { FocusRequester() }
    // Attached only when `InfosEtBio` shows the full-screen button, which needs a loaded actor
    // with a biography longer than 240 characters.
    val boutonBio = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Saved state, so the full-screen biography stays open across a configuration change.
    var bioIntegrale by rememberSaveable { mutableStateOf(false) }

    // Focus sur la première rangée de la filmographie au chargement, sinon sur le bouton de
    // biographie. Hors recherche de titres.
    LaunchedEffect(etat.rechercheTitres, etat.films.isEmpty() && etat.series.isEmpty()) {
        // The effect restarts whenever the search flag flips or the filmography switches between
        // empty and non-empty; during a search nothing is focused.
        if (etat.rechercheTitres) return@LaunchedEffect
        // `requestFocus` throws when its requester is not attached to any composed node, so the
        // first failure falls back to the biography button and a second failure is swallowed.
        // Example: no error, no titles and a 300-character biography give no attached `requester`,
        // so focus lands on the biography button.
        runCatching { requester.requestFocus() }.onFailure { runCatching { boutonBio.requestFocus() } }
    }

    Box(Modifier.fillMaxSize().background(Noir)) {
        // Image de fond à droite, estompée et fondue dans le noir par des dégradés.
        etat.fondUrl?.let { url ->
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current).data(url).crossfade(true).build(),
                contentDescription = null,
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .fillMaxWidth(0.72f)
                        .fillMaxHeight(0.78f),
                contentScale = ContentScale.Crop,
                alpha = 0.35f,
            )
            // Horizontal fade over the backdrop: fully black up to 25% of the width, 75% black at
            // 55%, and 55% black at the right edge, so the image shows most on the right.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(
                        0.25f to Noir,
                        0.55f to Noir.copy(alpha = 0.75f),
                        1.00f to Noir.copy(alpha = 0.55f),
                    ),
                ),
            )
            // Drawn after the image and the horizontal fade, so it stacks on top; it is clear down
            // to 35% of the height and fully black from 75%, blending the image's lower edge into
            // the page.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(0.35f to Color.Transparent, 0.75f to Noir),
                ),
            )
        }

        // Halo rouge d'accent derrière la photo.
        Box(
            Modifier.padding(start = 40.dp, top = 30.dp).size(420.dp).background(
                Brush.radialGradient(listOf(Rouge.copy(alpha = 0.22f), Color.Transparent)),
            ),
        )

        // The left panel has a fixed width of 420dp, and the list takes the rest of the width
        // through `weight(1f)`.
        Row(Modifier.fillMaxSize()) {
            PanneauActeur(etat, requester = boutonBio, onBio = { bioIntegrale = true })

            // The large bottom padding leaves room for the last row to scroll up to the top when
            // `animateScrollToItem` targets it.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                state = listState,
                contentPadding = PaddingValues(top = 28.dp, bottom = 320.dp),
            ) {
                // Branch order sets priority. An error shows the retry item only when no biography
                // is available. Otherwise the search item wins, then the empty message, then the
                // rows. Example: `erreur` true with a non-null biography falls through to the
                // later branches.
                when {
                    // Erreur sans biographie de repli.
                    etat.erreur && etat.acteur?.biographie == null ->
                        item(key = "erreur") {
                            // Carrying `requester` here lets the focus effect above land on the
                            // retry button.
                            TvEtatErreur(onRetry = model::reessayer, modifier = Modifier.focusRequester(requester))
                        }
                    etat.rechercheTitres ->
                        item(key = "recherche") { TvRechercheTitres() }
                    etat.films.isEmpty() && etat.series.isEmpty() ->
                        item(key = "aucun") { TvAucunContenu() }
                    else -> {
                        // Fait défiler la liste jusqu'à la rangée qui prend le focus.
                        val caler = { index: Int ->
                            Modifier.onFocusChanged {
                                // `hasFocus` is true whenever any poster inside the row holds
                                // focus, so moving into a row scrolls that row's item index to the
                                // top of the list.
                                if (it.hasFocus) scope.launch { listState.animateScrollToItem(index) }
                            }
                        }

                        // Each row is added only when it has titles; the item keys stay fixed as
                        // "films" and "series".
                        if (etat.films.isNotEmpty()) {
                            item(key = "films") {
                                // The row with index 0 passes `requester`, so its first poster is
                                // a focus target for the initial focus effect.
                                Rangee(
                                    "Films",
                                    etat.films,
                                    premier = requester,
                                    onItemClick = onItemClick,
                                    modifier = caler(0),
                                )
                            }
                        }
                        // The series row is scrolled into place with index 1.
                        if (etat.series.isNotEmpty()) {
                            item(key = "series") {
                                // It receives the same `requester` for its first poster.
                                Rangee(
                                    "Séries",
                                    etat.series,
                                    premier = requester,
                                    onItemClick = onItemClick,
                                    modifier = caler(1),
                                )
                            }
                        }
                    }
                }
            }
        }

        // Biographie intégrale en surimpression ; à la fermeture, le focus revient au bouton.
        val bio = etat.acteur?.biographie
        // The overlay is composed last inside the `Box`, so it covers the panel and the list; it
        // appears only when the flag is set and a biography exists.
        if (bioIntegrale && bio != null) {
            // The name falls back to an empty string when the actor is not loaded.
            BiographiePleinEcran(nom = etat.acteur?.nom.orEmpty(), biographie = bio) {
                bioIntegrale = false
                // Focus is requested from a coroutine rather than inside the close callback;
                // `runCatching` swallows the failure if the biography button is not attached.
                scope.launch { runCatching { boutonBio.requestFocus() } }
            }
        }
    }
}

/** Biographie en plein écran, défilée au pavé Haut/Bas ; Retour ou le bouton la ferme. */
@Composable
private fun BiographiePleinEcran(
    nom: String,
    biographie: String,
    onFermer: () -> Unit,
) {
    // Scroll position of the biography text; the button's key handler drives it, not focus on the
    // text.
    val defilement = rememberScrollState()
    val scope = rememberCoroutineScope()
    val bouton = remember { FocusRequester() }
    // While the overlay is composed, Back closes it instead of leaving the screen.
    BackHandler(onBack = onFermer)
    // Keyed on `Unit`, so the close button is focused once when the overlay first appears.
    LaunchedEffect(Unit) { runCatching { bouton.requestFocus() } }

    // A nearly opaque backdrop hides the screen underneath while keeping it faintly visible.
    Box(Modifier.fillMaxSize().background(Noir.copy(alpha = 0.94f)), contentAlignment = Alignment.Center) {
        Column(Modifier.width(880.dp).fillMaxHeight().padding(vertical = 40.dp)) {
            Text(nom, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(4.dp))
            Box(Modifier.width(48.dp).height(3.dp).clip(RoundedCornerShape(50)).background(Rouge))
            Spacer(Modifier.height(18.dp))
            // `weight(1f)` gives the text all the height left between the header and the button,
            // and `verticalScroll` lets a text longer than that area be scrolled.
            Text(
                biographie,
                modifier = Modifier.weight(1f).verticalScroll(defilement),
                color = Color(0xFFE3E3E6),
                fontSize = 18.sp,
                lineHeight = 28.sp,
            )
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = onFermer,
                modifier =
                    Modifier.focusRequester(bouton).onPreviewKeyEvent { e ->
                        if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        when (e.key) {
                            Key.DirectionDown -> {
                                // Each Down press scrolls 300 pixels further; the scroll state
                                // stops at the end of the text.
                                scope.launch { defilement.animateScrollBy(300f) }
                                true
                            }
                            Key.DirectionUp -> {
                                // Up scrolls back by the same 300 pixels and stops at the top.
                                scope.launch { defilement.animateScrollBy(-300f) }
                                true
                            }
                            // Le focus reste sur le bouton.
                            Key.DirectionLeft, Key.DirectionRight -> true
                            else -> false
                        }
                    },
                shape = ButtonDefaults.shape(shape = RoundedCornerShape(50)),
                colors =
                    ButtonDefaults.colors(
                        containerColor = Color.White.copy(alpha = 0.08f),
                        contentColor = Color.White,
                        focusedContainerColor = Color.White,
                        focusedContentColor = Color.Black,
                    ),
            ) {
                Text(
                    stringResource(R.string.actor_bio_close),
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Photo ronde, nom, métier, âge, nombre de titres, puis infos et biographie. [requester] cible le
 * bouton de biographie intégrale.
 */
@Composable
private fun PanneauActeur(
    etat: EtatActeur,
    requester: FocusRequester,
    onBio: () -> Unit,
) {
    // `acteur` is null until the actor is loaded, so each field below is read null-safely.
    val acteur = etat.acteur
    Column(
        Modifier
            .width(420.dp)
            .fillMaxHeight()
            .padding(start = 56.dp, top = 28.dp, end = 24.dp, bottom = 24.dp),
    ) {
        // A sweep gradient that goes red, orange, then back to red, so the colour meets itself
        // with no seam around the circle.
        val anneau = Brush.sweepGradient(listOf(Rouge, Orange, Rouge))
        // The ring is built from two clip-and-pad steps: a 4dp gradient ring, a 4dp black gap, and
        // content inside a circle 120 − 16 = 104dp across.
        Box(
            Modifier
                .size(120.dp)
                .clip(CircleShape)
                .background(anneau)
                .padding(4.dp)
                .clip(CircleShape)
                .background(Noir)
                .padding(4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // With no photo URL, the circle shows the first letter of the name instead.
            val photo = acteur?.photoUrl
            if (photo != null) {
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current).data(photo).crossfade(true).build(),
                    contentDescription = acteur.nom,
                    modifier = Modifier.fillMaxSize().clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(Modifier.fillMaxSize().clip(CircleShape).background(Carte), contentAlignment = Alignment.Center) {
                    // The first character is uppercased; a missing actor gives an empty string.
                    Text(
                        text = acteur?.nom?.take(1)?.uppercase().orEmpty(),
                        color = Color.White,
                        fontSize = 56.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        Text(
            acteur?.nom.orEmpty(),
            color = Color.White,
            fontSize = 32.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = (-0.6).sp,
            lineHeight = 38.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Joins the job label and the age text, skipping either when null. Example: job "Acting"
        // and age 52 give "<acting label>  ·  <age text>". When both are null the result is blank
        // and the line is hidden.
        val infos =
            listOfNotNull(acteur?.metier?.let { metier(it) }, acteur?.age?.let { stringResource(R.string.actor_age, it) })
                .joinToString("  ·  ")
        if (infos.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(infos, color = TexteSecondaire, fontSize = 16.sp)
        }

        // The badge counts films plus series and is hidden when the total is zero.
        val total = etat.films.size + etat.series.size
        if (total > 0) {
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.actor_count, total),
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Rouge)
                        .padding(horizontal = 14.dp, vertical = 5.dp),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // Facts and biography, including the full-screen button that `requester` targets, are
        // composed only once an actor is loaded.
        if (acteur != null) {
            InfosEtBio(acteur, requester = requester, onBio = onBio)
        }
    }
}

/** Naissance/décès/lieu puis la biographie coupée sur 5 lignes, bouton « plein écran » si longue. */
@Composable
private fun InfosEtBio(
    ui: ActeurUi,
    requester: FocusRequester,
    onBio: () -> Unit,
) {
    // Remembered so the formatter is built once per composition; the long localized style uses the
    // default locale at creation time.
    val formatter = remember { DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG) }
    Column(Modifier.padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each of the three fact lines appears only when its value is non-null; both dates use the
        // long localized format.
        ui.naissance?.let { Info(Icons.Filled.Cake, stringResource(R.string.actor_born), it.format(formatter)) }
        ui.deces?.let { Info(Icons.Filled.Star, stringResource(R.string.actor_died), it.format(formatter)) }
        ui.lieuNaissance?.let { Info(Icons.Filled.Place, stringResource(R.string.actor_birthplace), it) }
    }

    Spacer(Modifier.height(12.dp))
    // The biography is read once so the same value drives the text, its colour and the button
    // condition.
    val bio = ui.biographie
    // A null biography shows a placeholder in the dimmer colour; any text is cut to five lines
    // with an ellipsis.
    Text(
        bio ?: stringResource(R.string.actor_no_bio),
        color = if (bio == null) TexteDiscret else Color(0xFFD6D6D9),
        fontSize = 15.sp,
        lineHeight = 22.sp,
        maxLines = 5,
        overflow = TextOverflow.Ellipsis,
    )

    // Bouton « plein écran » seulement pour une biographie longue.
    if (bio != null && bio.length > 240) {
        // The threshold is strict: a 241-character biography gets the button, and one of 240
        // characters does not.
        Spacer(Modifier.height(10.dp))
        // This button is the only place `boutonBio` gets attached, which is why the focus calls
        // that use it are wrapped in `runCatching`.
        Button(
            onClick = onBio,
            modifier = Modifier.focusRequester(requester),
            shape = ButtonDefaults.shape(shape = RoundedCornerShape(50)),
            colors =
                ButtonDefaults.colors(
                    containerColor = Color.White.copy(alpha = 0.08f),
                    contentColor = Color.White,
                    focusedContainerColor = Color.White,
                    focusedContentColor = Color.Black,
                ),
        ) {
            Text(
                stringResource(R.string.actor_bio_fullscreen),
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Draws one fact line: a red icon, a dim label followed by two spaces, then a bold value cut to
 * one line with an ellipsis.
 */
@Composable
private fun Info(
    icon: ImageVector,
    libelle: String,
    valeur: String,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, Modifier.size(16.dp), tint = Rouge)
        Spacer(Modifier.width(8.dp))
        Text("$libelle  ", color = TexteDiscret, fontSize = 13.sp)
        Text(
            valeur,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Maps four department codes to localized labels; any other code is shown unchanged, so "Sound"
 * displays as "Sound".
 */
@Composable
private fun metier(code: String): String =
    when (code) {
        "Acting" -> stringResource(R.string.actor_dept_acting)
        "Directing" -> stringResource(R.string.actor_dept_directing)
        "Writing" -> stringResource(R.string.actor_dept_writing)
        "Production" -> stringResource(R.string.actor_dept_production)
        else -> code
    }

/**
 * Draws a section header (accent bar, title, item count) above a horizontal list of poster cards.
 * The first card can carry `premier`, and each click reports the title's id and type.
 */
@Composable
internal fun Rangee(
    titre: String,
    items: List<ContenuActeurUi>,
    premier: FocusRequester?,
    onItemClick: (Int, StreamType) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.padding(top = 20.dp)) {
        Row(Modifier.padding(horizontal = 24.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.width(3.dp).height(20.dp).clip(RoundedCornerShape(50)).background(Rouge))
            Spacer(Modifier.width(10.dp))
            Text(titre, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(10.dp))
            Text(items.size.toString(), color = TexteDiscret, fontSize = 16.sp)
        }
        LazyRow(
            contentPadding = PaddingValues(start = 24.dp, end = 48.dp, top = 14.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Keys combine type and local id, so a film and a series with the same id do not
            // collide; the key must still be unique within one row, since lazy lists reject
            // duplicate keys.
            itemsIndexed(items, key = { _, c -> "${c.type}-${c.localId}" }) { index, contenu ->
                Affiche(
                    contenu,
                    modifier =
                        if (index == 0 && premier != null) {
                            // Only the first card gets the requester; with a null `premier`, no
                            // card in the row can be targeted.
                            Modifier.focusRequester(premier)
                        } else {
                            Modifier
                        },
                    onClick = { onItemClick(contenu.localId, contenu.type) },
                )
            }
        }
    }
}

/**
 * Draws one 128dp-wide poster card at a 2:3 ratio, so 192dp tall. The caller's modifier is applied
 * to the card itself, so a focus requester passed in targets the focusable card.
 */
@Composable
internal fun Affiche(
    contenu: ContenuActeurUi,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Resolved here at composable level, because `stringResource` cannot be called from the
    // non-composable `let` lambda used for the role further down.
    val realisation = stringResource(R.string.actor_directing)
    val forme = RoundedCornerShape(12.dp)
    Column(Modifier.width(128.dp)) {
        // When focused, the card scales by 1.08, swaps the thin translucent border for a 2.5dp
        // white one and gains a red glow.
        Card(
            onClick = onClick,
            modifier = modifier.fillMaxWidth().aspectRatio(2f / 3f),
            shape = CardDefaults.shape(shape = forme),
            colors = CardDefaults.colors(containerColor = Carte),
            scale = CardDefaults.scale(focusedScale = 1.08f),
            border =
                CardDefaults.border(
                    border = Border(border = BorderStroke(1.dp, Liseré), shape = forme),
                    focusedBorder = Border(border = BorderStroke(2.5.dp, Color.White), shape = forme),
                ),
            glow = CardDefaults.glow(focusedGlow = Glow(elevationColor = Rouge.copy(alpha = 0.5f), elevation = 16.dp)),
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current).data(contenu.posterUrl).crossfade(true).build(),
                    contentDescription = contenu.titre,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // The rating badge appears only when a note exists; the note is shown with one
                // decimal in the default locale, so 7.46 becomes "7.5", or "7,5" under a French
                // locale.
                contenu.note?.let { note ->
                    Row(
                        modifier =
                            Modifier
                                .align(Alignment.TopEnd)
                                .padding(6.dp)
                                .clip(RoundedCornerShape(50))
                                .background(Color.Black.copy(alpha = 0.65f))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Filled.Star,
                            contentDescription = null,
                            Modifier.size(12.dp),
                            tint = Color(0xFFFFC94A),
                        )
                        Spacer(Modifier.width(2.dp))
                        Text(
                            String.format(Locale.getDefault(), "%.1f", note),
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            contenu.titre,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The role value "__REALISATION__" is replaced by the localized directing label; any other
        // role text is shown as given.
        val roleLabel = contenu.role?.let { if (it == "__REALISATION__") realisation else it }
        // Builds the subtitle from year and role. Example: year 2019 and role "Neo" give "2019 ·
        // Neo", set in italic because a role is present. When both are null the line is hidden.
        val sousTitre = listOfNotNull(contenu.annee?.toString(), roleLabel).joinToString(" · ")
        if (sousTitre.isNotBlank()) {
            Text(
                sousTitre,
                color = TexteDiscret,
                fontSize = 11.sp,
                fontStyle = if (roleLabel != null) FontStyle.Italic else FontStyle.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Message d'erreur suivi du bouton pour réessayer ; [modifier] porte le focus du bouton. */
@Composable
internal fun TvEtatErreur(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(Modifier.padding(horizontal = 24.dp, vertical = 24.dp)) {
        Text(stringResource(R.string.actor_error), color = TexteSecondaire, fontSize = 16.sp)
        Spacer(Modifier.height(12.dp))
        // The caller's modifier goes to the button, not the column, so a focus requester passed in
        // lands on the retry button.
        Button(onClick = onRetry, modifier = modifier, content = lambda1)
    }
}

/** Filmographie en cours de rapprochement avec le catalogue. */
@Composable
internal fun LazyItemScope.TvRechercheTitres() = lambda2(this)

/** Aucun titre du catalogue pour cette personne. */
@Composable
internal fun LazyItemScope.TvAucunContenu() = lambda3(this)

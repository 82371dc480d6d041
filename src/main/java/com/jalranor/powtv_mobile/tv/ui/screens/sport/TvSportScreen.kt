/*
 * Renders the TV Sport page and a compact sport card for the TV home screen, both filled from
 * SportViewModel. TvSportScreen collects the view model's state flows and builds a lazy list. It
 * shows search results when the trimmed query has at least two characters, and days of events
 * otherwise, drawing each event with CarteSportTv. Each card turns a broadcast's phase into a
 * watch, reminder or replay button, and the clicks go through one remembered ActionsSport back
 * into the screen. The replay state shared across the screen drives the full-screen player
 * overlay, the sidebar visibility and the Back handling together.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.sport

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.Border
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Card
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.core.R
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.sport.SportEvenement
import com.jalranor.powtv_mobile.data.sport.SportPhase
import com.jalranor.powtv_mobile.tv.ui.components.StyleBoutonTv
import com.jalranor.powtv_mobile.tv.ui.components.fondAuroraTv
import com.jalranor.powtv_mobile.tv.ui.components.panneauVerreTv
import com.jalranor.powtv_mobile.tv.ui.components.PowBoutonTv
import com.jalranor.powtv_mobile.tv.ui.screens.player.TvPlayerScreen
import com.jalranor.powtv_mobile.ui.viewmodel.SportViewModel
import kotlinx.coroutines.launch

/**
 * RougePow is used by the live pill and by the home card's focus border and glow. TexteSecondaire
 * is internal so other files in this module can reuse it.
 */
private val RougePow = Color(0xFFE50914)
internal val TexteSecondaire = Color(0xFFB3B3B3)
private val TexteDiscret = Color(0xFF8A8A8A)

/**
 * Page Sport TV : événements groupés par jour (ou résultats de recherche), avec les actions
 * regarder, rappel et replay.
 */
@Composable
fun TvSportScreen(
    onWatchChannel: (PlaylistItem) -> Unit,
    onSidebarVisibleChange: (Boolean) -> Unit,
    viewModel: SportViewModel = hiltViewModel(),
) {
    // Captured once and handed to actionRappel and actionReplay, which run outside composition.
    val context = LocalContext.current
    // Coroutines launched here by the reminder and replay actions are cancelled when this screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val etat by viewModel.etat.collectAsState()
    val jours by viewModel.jours.collectAsState()
    val maintenant by viewModel.maintenant.collectAsState()
    val rappels by viewModel.clesRappels.collectAsState()
    val recherche by viewModel.recherche.collectAsState()
    val resultatsRecherche by viewModel.resultatsRecherche.collectAsState()
    val rechercheEnCours by viewModel.rechercheEnCours.collectAsState()
    // Search mode needs at least two characters after trimming: " a " trims to "a" (length 1), so
    // the day list stays; "ab" switches to search results.
    val enRecherche = recherche.trim().length >= 2
    // Null outside search mode; the loop below uses orEmpty, so a null result list also shows no
    // days.
    val affichage = if (enRecherche) resultatsRecherche else null

    // Replay en cours : lecteur affiché en plein écran par-dessus la page Sport.
    var replay by remember { mutableStateOf<Pair<String, Int>?>(null) }

    // Keyed on Unit, so ouverturePage runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.ouverturePage() }
    // Barre de navigation latérale masquée tant que le lecteur replay est plein écran.
    LaunchedEffect(replay) { onSidebarVisibleChange(replay == null) }
    // Restores the sidebar when the screen is disposed, so leaving during a replay does not leave
    // it hidden.
    DisposableEffect(Unit) { onDispose { onSidebarVisibleChange(true) } }
    // Back ferme le replay au lieu de quitter la page.
    BackHandler(enabled = replay != null) { replay = null }

    // The actions below are remembered per viewModel only. Without this wrapper, regarder would
    // keep calling the onWatchChannel from the first composition.
    val onWatchChannelActuel by rememberUpdatedState(onWatchChannel)
    // Built once per viewModel, so every card gets the same lambdas. The replay lambda writes the
    // remembered replay state, which opens the overlay drawn after the list.
    val actions = remember(viewModel) {
        ActionsSport(
            regarder = { _, diffusion -> onWatchChannelActuel(diffusion.chaine) },
            rappel = { ev, diffusion -> scope.launch { actionRappel(viewModel, ev, diffusion, context) } },
            replay = { _, diffusion -> scope.launch { actionReplay(viewModel, diffusion, context) { replay = it } } },
        )
    }

    // The Box stacks its children, so the replay player, declared after the list, draws over it
    // and takes the whole screen.
    Box(Modifier.fillMaxSize().fondAuroraTv()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 48.dp, end = 48.dp, top = 28.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header always comes first under a fixed key, so it keeps its identity across
            // recompositions.
            item(key = "entete") {
                TvSportEntete(viewModel, enRecherche, affichage, recherche, rechercheEnCours, etat, jours)
            }

            // Each day adds one header keyed by its date, then one item per event keyed by cle.
            // LazyColumn keys must be unique across the whole column, so a date or cle repeated
            // across days is not allowed.
            for (jour in if (enRecherche) affichage.orEmpty() else jours) {
                item(key = "jour-${jour.date}") { TvSportJour(viewModel, jour) }
                items(
                    jour.evenements,
                    key = { it.cle },
                ) { ev ->
                    CarteSportTv(ev, maintenant, rappels, viewModel, actions)
                }
            }
        }

        // Surcouche : lecteur replay par-dessus la liste.
        replay?.let { (streamUrl, programId) ->
            TvPlayerScreen(
                streamUrl = streamUrl,
                programId = programId,
                isLive = false,
                isRadio = false,
                onBack = { replay = null },
                onClosePlayer = { replay = null },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Card for one event in the Sport list. Its layout depends on the event's phase, and its buttons
 * on each broadcast's own phase. Clicks are handed to ActionsSport with the event and the
 * broadcast.
 */
@Composable
internal fun CarteSportTv(
    ev: SportEvenement,
    maintenant: Long,
    rappels: Set<String>,
    viewModel: SportViewModel,
    actions: ActionsSport,
) {
    // The phase of the whole event drives the time column and the "finished" text. The buttons use
    // each broadcast's phase.
    val phase = ev.phase(maintenant)

    // Boutons d'action (trois diffusions au plus), selon la phase de chaque diffusion.
    val boutons = ev.diffusions.take(3).mapNotNull { diffusion ->
        val nomChaine = viewModel.nomChaine(diffusion)
        // The when covers the three SportPhase values, and only the ended branch can return null.
        when (diffusion.phase(maintenant)) {
            SportPhase.A_VENIR -> {
                // A reminder counts as set when the broadcast's cleRappel is in the collected set.
                // That choice flips both the label and the bell icon.
                val programme = diffusion.cleRappel in rappels
                BoutonSport(
                    texte = "${stringResource(if (programme) R.string.sport_reminder_on else R.string.sport_remind)} · $nomChaine",
                    style = StyleBoutonTv.Secondaire,
                    icone = if (programme) Icons.Rounded.NotificationsActive else Icons.Rounded.NotificationsNone,
                ) { actions.rappel(ev, diffusion) }
            }
            // Live broadcasts get the primary style, so the watch action stands out from reminder
            // and replay.
            SportPhase.EN_DIRECT -> BoutonSport(
                texte = "${stringResource(R.string.sport_watch)} · $nomChaine",
                style = StyleBoutonTv.Principal,
                icone = Icons.Rounded.PlayArrow,
            ) { actions.regarder(ev, diffusion) }
            SportPhase.TERMINE -> {
                // Replay is offered only while replayPossible(maintenant) holds. Past that point
                // the broadcast gets no button.
                if (diffusion.replayPossible(maintenant)) {
                    BoutonSport(
                        texte = "${stringResource(R.string.sport_replay)} · $nomChaine",
                        style = StyleBoutonTv.Secondaire,
                        icone = Icons.Rounded.History,
                    ) { actions.replay(ev, diffusion) }
                } else {
                    null
                }
            }
        }
    }

    // Contenu de la carte : colonne-heure, puis titre, info diffusion et boutons.
    val contenu: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Colonne-heure.
            Column(Modifier.width(118.dp)) {
                // A live event shows the pill instead of its start time. An ended event's time is
                // greyed.
                if (phase == SportPhase.EN_DIRECT) {
                    PastilleDirect()
                } else {
                    Text(
                        viewModel.heure(ev.debut),
                        color = if (phase == SportPhase.TERMINE) TexteDiscret else Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The competition name is limited to two lines inside the fixed 118 dp time
                // column.
                Text(
                    viewModel.competition(ev),
                    modifier = Modifier.padding(top = 4.dp),
                    color = TexteSecondaire,
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Titre + info diffusion + boutons d'action
            Column(Modifier.weight(1f)) {
                Text(
                    viewModel.titre(ev),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // With no broadcasts, a fallback message replaces the channel line. auDelaDuGuide
                // picks the "not yet in guide" text over "not found".
                if (ev.diffusions.isNotEmpty()) {
                    Text(
                        stringResource(R.string.sport_on, viewModel.chaines(ev)),
                        modifier = Modifier.padding(top = 4.dp),
                        color = TexteSecondaire,
                        fontSize = 14.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                } else {
                    Text(
                        text = stringResource(
                            if (ev.auDelaDuGuide) R.string.sport_not_yet_in_guide else R.string.sport_not_found,
                        ),
                        modifier = Modifier.padding(top = 4.dp),
                        color = TexteDiscret,
                        fontSize = 14.sp,
                        fontStyle = FontStyle.Italic,
                    )
                }
                // weight(1f, fill = false) lets buttons shrink to share the row, while widthIn
                // caps each one at 280 dp.
                if (boutons.isNotEmpty()) {
                    Row(
                        Modifier.fillMaxWidth().padding(top = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        for (bouton in boutons) {
                            PowBoutonTv(
                                label = bouton.texte,
                                onClick = bouton.action,
                                modifier = Modifier.weight(1f, fill = false).widthIn(max = 280.dp),
                                style = bouton.style,
                                icon = bouton.icone,
                            )
                        }
                    }
                } else if (phase == SportPhase.TERMINE && ev.diffusions.isNotEmpty()) {
                    Text(
                        stringResource(R.string.sport_finished),
                        modifier = Modifier.padding(top = 8.dp),
                        color = TexteDiscret,
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }

    // With buttons, the plain Box is not focusable, so D-pad focus lands on the buttons
    // themselves.
    if (boutons.isNotEmpty()) {
        // Carte avec actions : panneau de verre, les boutons portent le focus.
        Box(Modifier.fillMaxWidth().panneauVerreTv(18.dp)) { contenu() }
    } else {
        // Without buttons, the empty onClick still makes the Surface focusable, so the card can be
        // reached and scrolled to with the D-pad.
        val forme = RoundedCornerShape(18.dp)
        // Carte sans action : surface focusable (clic sans effet), teinte blanche transparente,
        // contour blanc fin renforcé et léger zoom au focus.
        Surface(
            onClick = {},
            modifier = Modifier.fillMaxWidth(),
            shape = ClickableSurfaceDefaults.shape(shape = forme),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = Color.White.copy(alpha = 0.05f),
                contentColor = Color.White,
                focusedContainerColor = Color.White.copy(alpha = 0.12f),
                focusedContentColor = Color.White,
            ),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1.01f),
            border = ClickableSurfaceDefaults.border(
                border = Border(border = BorderStroke(1.dp, Color.White.copy(alpha = 0.12f)), shape = forme),
                focusedBorder = Border(border = BorderStroke(2.dp, Color.White), shape = forme),
            ),
        ) { contenu() }
    }
}

// Pastille « direct » : dégradé rouge-orangé aux bords arrondis.
@Composable
private fun PastilleDirect() {
    // Clipping before background gives the gradient rounded ends; RoundedCornerShape(50) is a
    // percentage, which makes the ends fully round.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Brush.horizontalGradient(listOf(RougePow, Color(0xFFFF6A2B))))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(
            stringResource(R.string.sport_live),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.6.sp,
        )
    }
}

/**
 * Carte sport compacte (16:9) pour l'accueil TV : heure ou pastille direct, compétition,
 * titre et chaînes. La carte entière est focusable (zoom + halo) et cliquable.
 */
@Composable
fun TvCarteSportAccueil(
    ev: SportEvenement,
    maintenant: Long,
    viewModel: SportViewModel,
    largeur: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape object serves the card, its normal border and its focused border, so their corners
    // match.
    val forme = RoundedCornerShape(12.dp)
    // Only the live phase changes this card: it adds the pill and a red tint. Upcoming and ended
    // events look the same here.
    val enDirect = ev.phase(maintenant) == SportPhase.EN_DIRECT
    // When focused, the card grows to 1.07 times its size, gets a 2.5 dp red border and a red
    // glow. Its height follows the given width at 16:9.
    Card(
        onClick = onClick,
        modifier = modifier.width(largeur).aspectRatio(16f / 9f),
        shape = CardDefaults.shape(shape = forme),
        colors = CardDefaults.colors(
            containerColor = Color(0xFF15151A),
        ),
        scale = CardDefaults.scale(focusedScale = 1.07f),
        border = CardDefaults.border(
            border = Border(border = BorderStroke(1.dp, Color.White.copy(alpha = 0.14f)), shape = forme),
            focusedBorder = Border(border = BorderStroke(2.5.dp, RougePow), shape = forme),
        ),
        glow = CardDefaults.glow(
            focusedGlow = Glow(RougePow.copy(alpha = 0.5f), elevation = 18.dp),
        ),
    ) {
        // Fond de la carte : dégradé translucide, teinté de rouge pour un événement en direct.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        listOf(
                            (if (enDirect) RougePow else Color.White).copy(alpha = if (enDirect) 0.30f else 0.10f),
                            Color.White.copy(alpha = 0.02f),
                        ),
                    ),
                )
                .padding(12.dp),
        ) {
            // Top row, title and channel line, with the title pushed between the two weighted
            // spacers.
            Column(Modifier.fillMaxSize()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (enDirect) {
                        PastilleDirect()
                    } else {
                        Text(
                            viewModel.heure(ev.debut),
                            color = Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(
                        viewModel.competition(ev),
                        color = TexteSecondaire,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The two equal weight(1f) spacers share the leftover height, so the title sits
                // centred between the top row and the channel line.
                Spacer(Modifier.weight(1f))
                Text(
                    viewModel.titre(ev),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.weight(1f))
                // Channel names are limited to one line so the bottom row stays inside the fixed
                // 16:9 height.
                Text(
                    viewModel.chaines(ev),
                    color = TexteSecondaire,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

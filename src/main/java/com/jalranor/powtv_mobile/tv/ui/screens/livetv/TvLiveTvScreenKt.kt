/*
 * Builds the live TV screen: a category column, a channel column, and a panel for one channel that
 * shows either its programmes or a quick channel list, plus overlays for the full guide, quality
 * choice, other sources and programme actions. TvLiveTvScreen holds all shared state as remembered
 * MutableStates. PlayQuickListItem, the picker buttons and the quick list items write to that
 * state, and nothing calls the player directly. A snapshotFlow watches the channel, variant and
 * URL triple and calls onPlayChannel whenever it changes. Small key-handler classes consume D-pad
 * Up and Down at the ends of lists to keep focus inside them, and RetourFocus puts focus back once
 * an overlay closes.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.History
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.data.model.EpgProgram
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.components.fondAuroraTv
import com.jalranor.powtv_mobile.tv.ui.components.panneauVerreTv
import com.jalranor.powtv_mobile.ui.viewmodel.ChannelAlternate
import com.jalranor.powtv_mobile.ui.viewmodel.LiveTvViewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/** Colonne de droite : programmes de la chaîne (NONE) ou liste rapide des chaînes affichées. */
enum class OverlayMode { NONE, QUICK_LIST }

/** Chaîne dont le groupe compte plusieurs qualités, avec ses variantes. */
data class MultiQualityVariants(val channel: PlaylistItem, val variants: List<PlaylistItem>)

/** Variante choisie pour une chaîne groupée. */
data class MultiQualityVariant(val channel: PlaylistItem, val variant: PlaylistItem)

/** Lance une chaîne : l'écran joue la chaîne en cours dès qu'elle change ; les volets se ferment. */
internal class PlayQuickListItem(
    private val ch: PlaylistItem,
    private val playingChannelState: MutableState<PlaylistItem?>,
    private val playingUrlOverrideState: MutableState<String?>,
    private val overlayModeState: MutableState<OverlayMode>,
    private val showGuideState: MutableState<Boolean>,
    private val groupedState: MutableState<Boolean>,
    private val qualityPickerForState: MutableState<MultiQualityVariants?>,
    private val playingVariantState: MutableState<MultiQualityVariant?>,
) : () -> Unit {
    /**
     * The writes happen in a fixed order. The override is cleared and the overlays closed before
     * the channel is set, so the state the playback collector sees is a plain channel start.
     * Callers that need a replay URL set it after calling this, because this step clears it.
     */
    override fun invoke() {
        playingUrlOverrideState.value = null
        // Liste groupée : la chaîne vaut pour son groupe, le choix de qualité est oublié.
        if (groupedState.value) playingVariantState.value = null
        // Closing the picker here means that a launch from any source also dismisses a pending
        // quality choice.
        qualityPickerForState.value = null
        overlayModeState.value = OverlayMode.NONE
        showGuideState.value = false
        playingChannelState.value = ch
    }
}

/** Haut sur la première chaîne et bas sur la dernière sont consommés : le focus reste dans la liste. */
internal class QuickListKeyHandler(
    private val index: Int,
    private val displayedChannels: List<PlaylistItem>,
) : (KeyEvent) -> Boolean {
    /**
     * Only key-down events count, so key-up and every other key pass through. On an empty list
     * lastIndex is -1 and never matches an index. For a 5-item list, Down is consumed only at
     * index 4.
     */
    override fun invoke(event: KeyEvent): Boolean {
        val n = event.nativeKeyEvent
        return n.action == ACTION_DOWN &&
            ((n.keyCode == KEYCODE_DPAD_UP && index == 0) || (n.keyCode == KEYCODE_DPAD_DOWN && index == displayedChannels.lastIndex))
    }
}

/**
 * Shows the name on one line with an ellipsis; the playing channel is shown in bold.
 */
@Composable
internal fun RowScope.QuickListButtonContent(ch: PlaylistItem, isCurrent: Boolean) {
    Text(
        ch.name,
        modifier = Modifier.weight(1f),
        fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Seuls les programmes passés archivés (replay) et à venir (rappel, enregistrement) réagissent. */
internal class EpgColumnClickHandler(
    private val hasArchive: Boolean,
    private val isFuture: Boolean,
    private val onProgramSelected: (PlaylistItem, EpgProgram) -> Unit,
    private val channel: PlaylistItem,
    private val program: EpgProgram,
) : () -> Unit {
    /**
     * A past programme without archive gives no callback, so its button does nothing when clicked.
     */
    override fun invoke() {
        if (hasArchive || isFuture) onProgramSelected(channel, program)
    }
}

/** [rows] : programmes de la colonne par jour ; [index] : rang dans la colonne entière. */
internal class EpgColumnKeyHandler(
    private val index: Int,
    private val rows: List<List<EpgProgram>>,
) : (KeyEvent) -> Boolean {
    /**
     * The index counts across all days flattened. For rows [[a,b],[c]] the total is 3, so Down is
     * consumed only at index 2 and Up only at index 0.
     */
    override fun invoke(event: KeyEvent): Boolean {
        val n = event.nativeKeyEvent
        return n.action == ACTION_DOWN &&
            ((n.keyCode == KEYCODE_DPAD_UP && index == 0) || (n.keyCode == KEYCODE_DPAD_DOWN && index == rows.sumOf { it.size } - 1))
    }
}

/**
 * The start time is formatted from epoch millis with the given formatter, so the zone is the
 * formatter's own zone.
 */
@Composable
internal fun RowScope.EpgColumnButtonContent(
    program: EpgProgram,
    isNow: Boolean,
    formatter: DateTimeFormatter,
    hasArchive: Boolean,
    isFuture: Boolean,
    scheduledKeys: Set<String>,
    channel: PlaylistItem,
) {
    // Bold marks the programme airing now.
    Text(formatter.format(Instant.ofEpochMilli(program.start)), fontWeight = if (isNow) FontWeight.Bold else FontWeight.Normal)
    Spacer(Modifier.width(12.dp))
    // Passé sans archive : plus rien à en faire, le titre est atténué.
    Text(
        program.title,
        modifier = Modifier.weight(1f).alpha(if (isNow || isFuture || hasArchive) 1f else 0.5f),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    // Marques : enregistrement programmé, replay possible.
    if ("${channel.streamUrl}|${program.start}" in scheduledKeys) {
        // The key has the form "streamUrl|start", the same form ActionsProgramme builds, so the
        // mark and the action label agree on whether a recording is scheduled. The tint is a fixed
        // colour, not taken from the theme.
        Icon(Icons.Filled.FiberManualRecord, null, Modifier.size(14.dp), tint = Color(0xFFE50914))
    }
    // The archive mark shows whenever replay is possible, whatever the programme's time.
    if (hasArchive) Icon(Icons.Filled.History, null, Modifier.size(16.dp))
}

/**
 * An Instant has no zone, and a pattern with hour fields cannot format it without one. withZone
 * uses the device zone so that start and stop times print as local clock times.
 */
private val HEURE: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())

/**
 * TV en direct : catégories, chaînes (favori, liste personnelle), et pour la chaîne sélectionnée
 * ses programmes ou la liste rapide ; guide complet, qualités, autres sources, replay, rappels et
 * enregistrements. Une chaîne choisie est jouée par [onPlayChannel].
 */
@Composable
fun TvLiveTvScreen(
    preferredChannelUrl: String? = null,
    onPreferredChannelHandled: () -> Unit = {},
    onPlayChannel: (String) -> Unit,
    onSidebarVisibilityChanged: (Boolean) -> Unit = {},
    onOpenDrawerFromSidebar: () -> Unit = {},
    onFocusDrawer: () -> Unit = {},
    modifier: Modifier = Modifier,
    viewModel: LiveTvViewModel = hiltViewModel(),
) {
    // The collected flows drive recomposition. selected is the active category, and it is also
    // passed as the channel list title.
    val categories by viewModel.categories.collectAsState()
    val selected by viewModel.selectedCategory.collectAsState()
    val channels by viewModel.channels.collectAsState()
    val lastChannel by viewModel.lastChannel.collectAsState()
    val scheduledKeys by viewModel.scheduledKeys.collectAsState()
    val scope = rememberCoroutineScope()
    // The LaunchedEffect(Unit) collectors outlive recompositions. Reading the callback through
    // rememberUpdatedState makes them call the latest onPlayChannel rather than the one captured
    // on first composition.
    val onPlay by rememberUpdatedState(onPlayChannel)

    // The playback state is hoisted here as MutableState objects rather than delegated values, so
    // they can be handed to PlayQuickListItem and the quick list items, which write them directly.
    val playingChannelState = remember { mutableStateOf<PlaylistItem?>(null) }
    val playingUrlOverrideState = remember { mutableStateOf<String?>(null) }
    val overlayModeState = remember { mutableStateOf(OverlayMode.NONE) }
    val showGuideState = remember { mutableStateOf(false) }
    // Grouped mode starts on. In this mode a channel whose group has several qualities opens the
    // quality picker first.
    val groupedState = remember { mutableStateOf(true) }
    val qualityPickerForState = remember { mutableStateOf<MultiQualityVariants?>(null) }
    val playingVariantState = remember { mutableStateOf<MultiQualityVariant?>(null) }
    // The position of the playing channel in the quick list, used for its initial scroll and
    // focus.
    val quickListFocusTargetIndexState = remember { mutableStateOf(0) }
    val programChoice = remember { mutableStateOf<Pair<PlaylistItem, EpgProgram>?>(null) }
    // A non-null list means the sources overlay is open; setting it back to null closes it.
    var alternatesShown by remember { mutableStateOf<List<ChannelAlternate>?>(null) }
    // The channel under focus drives the right-hand panel; it is null until a channel row reports
    // focus.
    var focused by remember { mutableStateOf<PlaylistItem?>(null) }
    val categoriesFocusRequester = remember { FocusRequester() }
    val channelsFocusRequester = remember { FocusRequester() }
    val quickListFocusRequester = remember { FocusRequester() }

    // Each call builds a new launcher bound to the shared states. The trailing () on the result
    // applies it at once.
    fun lancer(ch: PlaylistItem) = PlayQuickListItem(
        ch, playingChannelState, playingUrlOverrideState, overlayModeState, showGuideState,
        groupedState, qualityPickerForState, playingVariantState,
    )
    // Un groupe de plusieurs qualités ouvre d'abord le choix de la qualité.
    val jouer: (PlaylistItem) -> Unit = { ch ->
        val variantes = viewModel.variantsOf(ch)
        if (groupedState.value && variantes.size > 1) qualityPickerForState.value = MultiQualityVariants(ch, variantes)
        else lancer(ch)()
    }
    // The channel is launched first and the URL set afterwards, because lancer clears the
    // override. In the opposite order the replay URL would be wiped and the live stream would
    // play.
    val replay: (PlaylistItem, String) -> Unit = { ch, url ->
        lancer(ch)()
        playingUrlOverrideState.value = url
    }

    // La chaîne, la variante ou le replay choisi est joué ; l'état de départ ne l'est pas.
    LaunchedEffect(Unit) {
        // snapshotFlow emits only when the triple differs from the previous one. drop(1) skips the
        // initial all-null value, so nothing plays on entry. Picking the channel that is already
        // playing, with no override and no variant, changes nothing and therefore does not restart
        // playback.
        snapshotFlow { Triple(playingChannelState.value, playingVariantState.value, playingUrlOverrideState.value) }
            .drop(1)
            .collect { (ch, variante, url) ->
                if (ch == null) return@collect
                // The URL is chosen in priority order: override, then variant, then channel. For
                // example, a replay URL wins even when a quality variant is stored. The view model
                // is told about the variant item when there is one, not the group's channel.
                onPlay(url ?: variante?.variant?.streamUrl ?: ch.streamUrl)
                viewModel.onChannelPlayed(variante?.variant ?: ch)
            }
    }
    // Keyed on the URL, so each new non-null value plays once. It calls onPlay directly, so
    // playingChannelState stays unchanged and onChannelPlayed is not called for it.
    LaunchedEffect(preferredChannelUrl) {
        val url = preferredChannelUrl ?: return@LaunchedEffect
        onPreferredChannelHandled()
        onPlay(url)
    }
    // The sidebar is hidden while the full guide covers the screen and shown again when it closes.
    LaunchedEffect(showGuideState.value) { onSidebarVisibilityChanged(!showGuideState.value) }
    // True while any overlay is open. RetourFocus acts only on a change from true to false, so
    // moving from one overlay to another leaves focus alone until the last one closes.
    val voletOuvert = showGuideState.value || qualityPickerForState.value != null || alternatesShown != null || programChoice.value != null
    RetourFocus(voletOuvert, channelsFocusRequester)
    // Leaving the screen always restores the sidebar, even if the guide was open at the time.
    DisposableEffect(Unit) { onDispose { onSidebarVisibilityChanged(true) } }

    // Prefers the channel started in this session over the last channel stored by the view model.
    val courante = playingChannelState.value ?: lastChannel
    // The overlays are siblings of this Row inside the Box, not its children. When focus is inside
    // an overlay, Back therefore reaches that overlay's handler instead of this one.
    Box(modifier.fillMaxSize().fondAuroraTv()) {
        // Retour mène au menu ; gauche depuis les catégories l'ouvre.
        Row(
            Modifier.fillMaxSize().padding(24.dp).onPreviewKeyEvent { e ->
                val n = e.nativeKeyEvent
                (n.action == ACTION_DOWN && n.keyCode == KEYCODE_BACK).also { if (it) onFocusDrawer() }
            },
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Key-down on Left anywhere in the category column is consumed and opens the drawer,
            // whichever category has focus.
            LazyColumn(
                Modifier.width(220.dp).fillMaxHeight().focusRequester(categoriesFocusRequester)
                    .onPreviewKeyEvent { e ->
                        val n = e.nativeKeyEvent
                        (n.action == ACTION_DOWN && n.keyCode == KEYCODE_DPAD_LEFT).also { if (it) onOpenDrawerFromSidebar() }
                    },
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Categories are used as lazy keys, so each must be distinct, since a lazy list
                // rejects duplicate keys.
                itemsIndexed(categories, key = { _, c -> c }) { index, c ->
                    Button(
                        onClick = { viewModel.selectCategory(c) },
                        modifier = Modifier.fillMaxWidth().onPreviewKeyEvent(EpgCategoryKeyHandler(index, categories)),
                        shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
                        colors = couleursChoix(c == selected),
                    ) { EpgCategoryLabel(c) }
                }
            }
            LazyColumn(Modifier.width(360.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Channels are keyed by localId, which must be unique. The focus target is the
                // playing channel's position, or 0 when it is not in this category, because
                // indexOfFirst returns -1 and coerceAtLeast turns that into 0.
                items(channels.size, key = { channels[it].localId }) { index ->
                    ChannelItemContent(
                        items = channels,
                        playingChannelId = courante?.localId,
                        channelFocusTargetIndex = channels.indexOfFirst { it.localId == courante?.localId }.coerceAtLeast(0),
                        focusVersChaine = null,
                        onFocusRendu = {},
                        channels = channels,
                        categoriesFocusRequester = categoriesFocusRequester,
                        focusRequester = channelsFocusRequester,
                        onChannelFocus = { focused = it },
                        onChannelClick = jouer,
                        onTogglePersonalList = viewModel::togglePersonalList,
                        title = selected,
                        scope = scope,
                        onToggleFavorite = viewModel::toggleFavorite,
                        libelleFavoris = LiveTvViewModel.FAVORIS,
                    )(this, index)
                }
            }
            // The panel follows focus first, then the playing channel, then the first listed
            // channel. When all three are absent, no panel is drawn.
            val ch = focused ?: courante ?: channels.firstOrNull()
            if (ch != null) {
                // The quick-list lambda recomputes the target index on every composition, but
                // rememberLazyListState uses it only when the list state is first created.
                PanneauChaine(
                    ch, viewModel, scheduledKeys, overlayModeState, showGuideState,
                    onProgramSelected = selectionProgramme(viewModel, scope, programChoice, replay),
                    onAlternates = { alternatesShown = it },
                    onReplay = replay,
                ) { affichees ->
                    quickListFocusTargetIndexState.value = affichees.indexOfFirst { it.localId == courante?.localId }.coerceAtLeast(0)
                    LazyColumn(Modifier.fillMaxSize(), state = rememberLazyListState(quickListFocusTargetIndexState.value)) {
                        items(
                            count = affichees.size,
                            key = TvLiveTvItemsKeyLambda({ _, it -> it.localId }, affichees),
                            contentType = TvLiveTvItemsContentTypeLambda(affichees),
                            itemContent = { i -> TvLiveTvItemContent(
                                affichees, quickListFocusRequester, affichees, playingChannelState,
                                quickListFocusTargetIndexState, playingUrlOverrideState, overlayModeState,
                                showGuideState, groupedState, qualityPickerForState, playingVariantState,
                            )(this, i) },
                        )
                    }
                    // Runs once per entry into the quick list, so opening it moves focus into the
                    // list.
                    LaunchedEffect(Unit) { requestFirstFocus(quickListFocusRequester) }
                }
            }
        }

        // The guide reuses jouer and replay, so a choice made there goes through the same quality
        // check and playback path.
        if (showGuideState.value) {
            LiveTvGuide(viewModel, onChannelClick = jouer, onReplay = replay, onDismiss = { showGuideState.value = false })
        }
        // The focus index is reset for each new group. The first button's requester is the initial
        // focus target.
        qualityPickerForState.value?.let { groupe ->
            val indexFocus = remember(groupe) { mutableStateOf(0) }
            val premier = remember { FocusRequester() }
            Volet(groupe.channel.name, LiveQualityDismissKeyHandler { qualityPickerForState.value = null }) {
                // A click writes its values in the order close, clear override, set variant, set
                // channel, so the collector plays the variant's URL and not the group channel's
                // URL.
                itemsIndexed(groupe.variants) { i, v ->
                    Button(
                        onClick = {
                            qualityPickerForState.value = null
                            playingUrlOverrideState.value = null
                            playingVariantState.value = MultiQualityVariant(groupe.channel, v)
                            playingChannelState.value = groupe.channel
                        },
                        modifier = Modifier.fillMaxWidth().then(if (i == 0) Modifier.focusRequester(premier) else Modifier)
                            .onFocusChanged { if (it.isFocused) indexFocus.value = i }
                            .onPreviewKeyEvent(LiveQualityKeyHandler(groupe.variants, indexFocus)),
                        colors = ButtonDefaults.colors(MaterialTheme.colorScheme.surfaceVariant, Color.White, focusedContainerColor = MaterialTheme.colorScheme.primary, focusedContentColor = Color.White),
                    ) { LiveQualityVariantContent(v) }
                }
            }
            // Keyed on the group, so opening the picker for another group requests focus again.
            LaunchedEffect(groupe, block = LiveQualityFocusRequest(premier))
        }
        // Same pattern as the quality picker, with its own focus index and first-item requester.
        alternatesShown?.let { alternates ->
            val indexFocus = remember(alternates) { mutableStateOf(0) }
            val premier = remember { FocusRequester() }
            Volet(stringResource(R.string.available_sources), DismissKeyHandler { alternatesShown = null }) {
                // A source is launched through lancer and not jouer, so it never opens the quality
                // picker even in grouped mode.
                itemsIndexed(alternates) { i, alternate ->
                    Button(
                        onClick = { alternatesShown = null; lancer(alternate.item)() },
                        modifier = Modifier.fillMaxWidth().then(if (i == 0) Modifier.focusRequester(premier) else Modifier)
                            .onFocusChanged { if (it.isFocused) indexFocus.value = i }
                            .onPreviewKeyEvent(AlternateKeyHandler(alternates, indexFocus)),
                        colors = ButtonDefaults.colors(MaterialTheme.colorScheme.surfaceVariant, Color.White, focusedContainerColor = MaterialTheme.colorScheme.primary, focusedContentColor = Color.White),
                    ) { AlternateButtonContent(alternate) }
                }
            }
            LaunchedEffect(alternates) { requestFirstFocus(premier) }
        }
        // The actions overlay stays open while programChoice is set; closing it sets the value
        // back to null.
        programChoice.value?.let { (ch, p) -> ActionsProgramme(viewModel, ch, p) { programChoice.value = null } }
    }
}

/** Nom, programme en cours et suivant, boutons, puis programmes de la chaîne ou liste rapide. */
@Composable
private fun PanneauChaine(
    ch: PlaylistItem,
    viewModel: LiveTvViewModel,
    scheduledKeys: Set<String>,
    overlayModeState: MutableState<OverlayMode>,
    showGuideState: MutableState<Boolean>,
    onProgramSelected: (PlaylistItem, EpgProgram) -> Unit,
    onAlternates: (List<ChannelAlternate>) -> Unit,
    onReplay: (PlaylistItem, String) -> Unit,
    listeRapide: @Composable (List<PlaylistItem>) -> Unit,
) {
    // This scope belongs to the panel, so a pending replay request is cancelled if the panel
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Both lists restart empty and reload each time ch changes. Until programs returns, the panel
    // shows the no-information text.
    val programmes by produceState(emptyList<EpgProgram>(), ch) { value = viewModel.programs(ch) }
    val alternates by produceState(emptyList<ChannelAlternate>(), ch) { value = viewModel.alternates(ch) }
    val channels by viewModel.channels.collectAsState()
    // The time is read once per composition, so the current and next programme are updated only
    // when something else causes a recomposition.
    val maintenant = System.currentTimeMillis()
    // The interval is half-open: a programme ending at exactly now no longer counts as current.
    val enCours = programmes.firstOrNull { it.start <= maintenant && maintenant < it.stop }
    // This is the first in list order with a future start, which is the next programme only if the
    // list is sorted by start.
    val suivant = programmes.firstOrNull { it.start > maintenant }
    Column(Modifier.fillMaxHeight().panneauVerreTv(16.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(ch.name, style = MaterialTheme.typography.headlineSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            enCours?.let { "${it.title} · " + stringResource(R.string.live_now_until, HEURE.format(Instant.ofEpochMilli(it.stop))) }
                ?: stringResource(R.string.no_epg_info),
            color = Color.White.copy(alpha = 0.85f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        suivant?.let { Text("${HEURE.format(Instant.ofEpochMilli(it.start))}  ${it.title}", color = Color.White.copy(alpha = 0.6f), maxLines = 1) }
        // Les actions l'une sous l'autre : le panneau est trop étroit pour les aligner.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The full guide is opened by setting shared state, which also hides the sidebar
            // through the effect in the screen.
            Button(onClick = { showGuideState.value = true }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsTvLiveTvScreenKt.fullGuideButtonContent)
            // Replay : le programme en cours depuis son début.
            if (ch.tvArchive == 1 && enCours != null) {
                // The button is shown only for archive flag 1 with a current programme. When
                // replayUrl returns null the click has no effect.
                Button(
                    onClick = { scope.launch { viewModel.replayUrl(ch, enCours)?.let { onReplay(ch, it) } } },
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsTvLiveTvScreenKt.replayButtonContent,
                )
            }
            // The sources button appears only once alternates has loaded a non-empty list.
            if (alternates.isNotEmpty()) {
                Button(onClick = { onAlternates(alternates) }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.available_sources)) }
            }
            // The toggle's label names the view it switches to: the guide label while the quick
            // list is open, the channels label otherwise.
            val listeOuverte = overlayModeState.value == OverlayMode.QUICK_LIST
            Button(
                onClick = { overlayModeState.value = if (listeOuverte) OverlayMode.NONE else OverlayMode.QUICK_LIST },
                modifier = Modifier.fillMaxWidth(),
                content = if (listeOuverte) ComposableSingletonsTvLiveTvScreenKt.guideButtonContent else ({ Text(stringResource(R.string.channels)) }),
            )
        }
        // The quick list receives the view model's whole channel list, not a list derived from the
        // focused channel.
        if (overlayModeState.value == OverlayMode.QUICK_LIST) listeRapide(channels)
        else ColonneProgrammes(ch, programmes, scheduledKeys, onProgramSelected)
    }
}

/** Programmes d'une chaîne, groupés par jour, la liste placée sur celui en cours. */
@Composable
private fun ColonneProgrammes(
    ch: PlaylistItem,
    programmes: List<EpgProgram>,
    scheduledKeys: Set<String>,
    onProgramSelected: (PlaylistItem, EpgProgram) -> Unit,
) {
    // Also used below to pick the scroll target.
    val maintenant = System.currentTimeMillis()
    // groupBy keeps days in order of first appearance. Rows are used only for their total size in
    // the key handler.
    val rows = remember(programmes) {
        programmes.groupBy { Instant.ofEpochMilli(it.start).atZone(ZoneId.systemDefault()).toLocalDate() }.values.toList()
    }
    // Flattening keeps each day's programmes in their original order, so items and rows count the
    // same entries.
    val items = remember(rows) { rows.flatten() }
    val etat = rememberLazyListState()
    // The early return also skips the scroll effect, so an empty list never scrolls.
    if (items.isEmpty()) {
        Text(stringResource(R.string.no_program), color = Color.White.copy(alpha = 0.6f))
        return
    }
    // Une fois la liste composée : demandé sur la liste vide, le défilement attendrait sa première mise en
    // page et, repris après celui-ci, la remettrait en tête.
    LaunchedEffect(items) { etat.scrollToItem(items.indexOfFirst { it.stop > maintenant }.coerceAtLeast(0)) }
    // The item content is built once per composition and shared by every row. Its index refers to
    // items.
    val contenu = EpgColumnItemContent(items, maintenant, ch, rows, onProgramSelected, HEURE, scheduledKeys)
    LazyColumn(Modifier.fillMaxSize(), state = etat, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // EpgProgramKey must be unique per programme, for the same reason as the other lazy keys.
        items(items.size, key = { EpgProgramKey(items[it]) }) { contenu(this, it) }
    }
}

/** Programme passé : replay ; à venir : choix rappel / enregistrement. */
internal fun selectionProgramme(
    viewModel: LiveTvViewModel,
    scope: kotlinx.coroutines.CoroutineScope,
    choix: MutableState<Pair<PlaylistItem, EpgProgram>?>,
    onReplay: (PlaylistItem, String) -> Unit,
): (PlaylistItem, EpgProgram) -> Unit = { ch, p ->
    if (p.start > System.currentTimeMillis()) choix.value = ch to p
    else scope.launch { viewModel.replayUrl(ch, p)?.let { onReplay(ch, it) } }
}

/** Actions d'un programme à venir : rappel (avec message) et enregistrement. */
@Composable
internal fun ActionsProgramme(viewModel: LiveTvViewModel, ch: PlaylistItem, p: EpgProgram, onClose: () -> Unit) {
    // This composable needs the context only to pass it on to toggleReminderAction.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val rappels by viewModel.reminderKeys.collectAsState()
    // This key has the same form as the recording mark in the programme rows.
    val cle = "${ch.streamUrl}|${p.start}"
    val enregistre = cle in viewModel.scheduledKeys.collectAsState().value
    // Both strings are resolved during composition because stringResource cannot be called inside
    // the coroutine that uses them.
    val strSet = stringResource(R.string.reminder_set)
    val strRemoved = stringResource(R.string.reminder_removed)
    val premier = remember { FocusRequester() }
    Volet("${p.title} · ${ch.name}", DismissKeyHandler(onClose)) {
        item {
            // onClose runs after the toggle finishes. Closing first would remove this composable
            // and cancel its scope before the toggle ran.
            Button(
                onClick = { scope.launch { toggleReminderAction(viewModel, ch, p, context, strSet, strRemoved); onClose() } },
                modifier = Modifier.fillMaxWidth().focusRequester(premier),
            ) { Text(stringResource(if (cle in rappels) R.string.epg_action_reminder_cancel else R.string.reminder_add)) }
        }
        // Same order as the reminder button: the recording toggle completes, then the overlay
        // closes.
        item {
            Button(onClick = { scope.launch { viewModel.toggleRecording(ch, p); onClose() } }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(if (enregistre) R.string.epg_action_record_cancel else R.string.epg_action_record))
            }
        }
        // This button gives the same close as Back through the dismiss handler.
        item { Button(onClick = onClose, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsTvLiveTvScreenKt.closeButtonContent) }
    }
    // Focus starts on the reminder button.
    LaunchedEffect(Unit) { requestFirstFocus(premier) }
}

/**
 * Guide complet : catégories (Favoris filtré sur place), chaînes avec leur programme en cours,
 * programmes de la chaîne sélectionnée. Retour le ferme quand [onDismiss] est donné.
 */
@Composable
internal fun LiveTvGuide(
    viewModel: LiveTvViewModel,
    onChannelClick: (PlaylistItem) -> Unit,
    onReplay: (PlaylistItem, String) -> Unit,
    onDismiss: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The guide collects the same flows as the screen but keeps its own selection and overlay
    // state.
    val categories by viewModel.categories.collectAsState()
    val channels by viewModel.channels.collectAsState()
    val favorites by viewModel.favorites.collectAsState()
    val scheduledKeys by viewModel.scheduledKeys.collectAsState()
    // The filter is seeded once from the view model's category. With no key, later changes to that
    // category do not reset it.
    val filter = remember { mutableStateOf(viewModel.selectedCategory.value) }
    // The list is capped at MAX_GUIDE. With 500 favourites and the favourites filter on, only the
    // first 300 are shown.
    val limitedChannels = (if (filter.value == LiveTvViewModel.FAVORIS) favorites else channels).take(MAX_GUIDE)
    // Current programmes are looked up by localId, so a channel with no entry shows its name
    // alone.
    val enCours by produceState(emptyMap<Int, EpgProgram>(), limitedChannels) { value = viewModel.nowPlaying(limitedChannels) }
    var selection by remember { mutableStateOf<PlaylistItem?>(null) }
    val scope = rememberCoroutineScope()
    val programChoice = remember { mutableStateOf<Pair<PlaylistItem, EpgProgram>?>(null) }
    // The selection is kept only while it is still in the filtered list; otherwise the first
    // channel is used.
    val ch = selection?.takeIf { s -> limitedChannels.any { it.localId == s.localId } } ?: limitedChannels.firstOrNull()
    val programmes by produceState(emptyList<EpgProgram>(), ch) { value = ch?.let { viewModel.programs(it) }.orEmpty() }
    val premier = remember { FocusRequester() }

    // The dismiss handler is detached while the actions overlay is open. That overlay sits inside
    // this Box, and a preview handler here would otherwise catch its Back first.
    Box(
        modifier.fillMaxSize().background(Color(0xF2000000))
            .then(if (onDismiss != null && programChoice.value == null) Modifier.onPreviewKeyEvent(EpgGuideDismissKeyHandler(onDismiss)) else Modifier),
    ) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.full_guide), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
                // The close button exists only when the guide is shown as an overlay with a
                // dismiss callback.
                if (onDismiss != null) Button(onClick = onDismiss, content = ComposableSingletonsTvLiveTvScreenKt.closeButtonContent)
            }
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                LazyColumn(Modifier.width(200.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    itemsIndexed(categories, key = { _, c -> c }) { index, cat ->
                        Button(
                            onClick = EpgCategoryClick(cat, LiveTvViewModel.FAVORIS, viewModel::selectCategory, filter),
                            modifier = Modifier.fillMaxWidth().onPreviewKeyEvent(EpgCategoryKeyHandler(index, categories)),
                            colors = couleursChoix(cat == filter.value),
                        ) { EpgCategoryLabel(cat) }
                    }
                }
                LazyColumn(Modifier.width(320.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Moving focus onto a channel selects it, so the programme column follows
                    // focus without a click.
                    itemsIndexed(limitedChannels, key = { _, c -> c.localId }) { index, chaine ->
                        Button(
                            onClick = { onChannelClick(chaine) },
                            modifier = Modifier.fillMaxWidth().then(if (index == 0) Modifier.focusRequester(premier) else Modifier)
                                .onFocusChanged { if (it.isFocused) selection = chaine }
                                .onPreviewKeyEvent(EpgChannelKeyHandler(index, limitedChannels)),
                            colors = couleursChoix(chaine.localId == ch?.localId),
                        ) {
                            Column {
                                Text(chaine.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                enCours[chaine.localId]?.let { Text(it.title, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                            }
                        }
                    }
                }
                // Programme choices open the guide's own actions overlay, drawn inside this Box.
                if (ch != null) ColonneProgrammes(ch, programmes, scheduledKeys, selectionProgramme(viewModel, scope, programChoice, onReplay))
            }
        }
        programChoice.value?.let { (c, p) -> ActionsProgramme(viewModel, c, p) { programChoice.value = null } }
    }
    // The first channel gets focus only when the guide is an overlay; otherwise focus is left
    // where it is.
    if (onDismiss != null) LaunchedEffect(Unit) { requestFirstFocus(premier) }
    // When the actions overlay closes, focus returns to the first channel, not to the channel that
    // opened it.
    RetourFocus(programChoice.value != null, premier)
}

/** Le volet refermé, le focus revient à [cible]. */
@Composable
private fun RetourFocus(ouvert: Boolean, cible: FocusRequester) {
    // The flag starts equal to the first value, so the first run does not move focus even if an
    // overlay starts closed.
    val etait = remember { mutableStateOf(ouvert) }
    LaunchedEffect(ouvert) {
        // Acts only on a change from open to closed; opening an overlay or staying closed leaves
        // focus alone.
        if (etait.value && !ouvert) requestFirstFocus(cible)
        etait.value = ouvert
    }
}

/**
 * Caps the channels the guide lists and asks nowPlaying about.
 */
private const val MAX_GUIDE = 300

/**
 * The selected colours mark the chosen item while it is not focused; focus always uses the full
 * primary colour.
 */
@Composable
private fun couleursChoix(choisi: Boolean) = ButtonDefaults.colors(
    containerColor = if (choisi) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f) else Color.Transparent,
    contentColor = if (choisi) MaterialTheme.colorScheme.primary else Color.White.copy(alpha = 0.85f),
    focusedContainerColor = MaterialTheme.colorScheme.primary,
    focusedContentColor = Color.White,
)

/** Volet centré par-dessus l'écran : un titre puis une liste ; [onKey] reçoit les touches (Retour le ferme). */
@Composable
private fun Volet(titre: String, onKey: (KeyEvent) -> Boolean, contenu: androidx.compose.foundation.lazy.LazyListScope.() -> Unit) {
    // The preview handler on the backdrop sees keys before the focused buttons inside it, so
    // [onKey] can consume Back first.
    Box(Modifier.fillMaxSize().background(Color(0xB3000000)).onPreviewKeyEvent(onKey), contentAlignment = Alignment.Center) {
        Column(Modifier.width(480.dp).panneauVerreTv(16.dp).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(titre, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Above 360dp the list scrolls inside the panel instead of growing.
            LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = contenu)
        }
    }
}

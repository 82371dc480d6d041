/*
 * Builds the TV settings screen as a fixed sidebar of section cards next to one LazyColumn that
 * holds the rows of every section, and then draws whichever dialogs the shared state asks for.
 * Every view model flow is collected once at the top and passed to the row builders as State. The
 * localized section titles serve as keys to three maps: sidebar requesters, first-row requesters
 * and start indexes, which the local section function fills in while building the list. Choosing a
 * section scrolls the list to its index and then moves focus into its first row. DialoguesReglages
 * reads the same state holders that rows write, so opening or closing a dialog is only a state
 * change.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.components.CustomTvTextField
import com.jalranor.powtv_mobile.tv.ui.components.TvDialogButton
import com.jalranor.powtv_mobile.tv.ui.screens.movies.TvCategoryCard
import com.jalranor.powtv_mobile.ui.viewmodel.SettingsViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Onglet Réglages : la liste des sections à gauche (gauche ouvre le menu, droite ou centre va à
 * la section), les lignes de réglage à droite, et les boîtes de choix, de connexion et de
 * confirmation qu'elles ouvrent. Un enregistrement se lit par [onPlayM3uUrl], un téléchargement
 * par [onPlayContent].
 */
@Composable
fun TvSettingsScreen(
    onLogout: () -> Unit,
    onNavigateToEditProfile: () -> Unit,
    onManageProfiles: () -> Unit,
    onOpenDrawerFromSidebar: () -> Unit,
    onPlayContent: (streamUrl: String, mediaId: Int, streamType: StreamType) -> Unit,
    onPlayM3uUrl: (path: String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val bufferSizeMode = viewModel.bufferSizeMode.collectAsState()
    val decoderModeLive = viewModel.decoderModeLive.collectAsState()
    val decoderModeMovies = viewModel.decoderModeMovies.collectAsState()
    val audioSoftwareDecoding = viewModel.audioSoftwareDecoding.collectAsState()
    val seekStepSeconds = viewModel.seekStepSeconds.collectAsState()
    val subtitleSizeSp = viewModel.subtitleSizeSp.collectAsState()
    val subtitleColor = viewModel.subtitleColor.collectAsState()
    val traktUser = viewModel.traktUser.collectAsState()
    val traktScrobble = viewModel.traktScrobble.collectAsState()
    val osUser = viewModel.osUser.collectAsState()
    val defaultLaunchPage = viewModel.defaultLaunchPage.collectAsState()
    val sidebarExpand = viewModel.sidebarExpand.collectAsState()
    val guideTabEnabled = viewModel.guideTabEnabled.collectAsState()
    val screensaverActive = viewModel.screensaverActive.collectAsState()
    val dnsServer = viewModel.dnsServer.collectAsState()
    val epgStatus = viewModel.epgStatus.collectAsState()
    val session = viewModel.session.collectAsState()
    val cacheInfo = viewModel.cacheInfo.collectAsState()
    val deviceInfo = viewModel.deviceInfo.collectAsState()
    val licence = viewModel.licence.collectAsState()

    // Each dialog is driven by one remembered holder. choixOuvert names the open option list, or
    // is null when none is open. disconnectTarget names the service to disconnect, and each
    // Boolean shows one box. Rows set these holders, and DialoguesReglages reads and resets them.
    val choixOuvert = remember { mutableStateOf<Choix?>(null) }
    val disconnectTarget = remember { mutableStateOf<String?>(null) }
    val showOsLogin = remember { mutableStateOf(false) }
    val showTraktDialog = remember { mutableStateOf(false) }
    val confirmerReinitialisation = remember { mutableStateOf(false) }
    val showDownloads = remember { mutableStateOf(false) }

    val strPlayer = stringResource(R.string.player)
    val strConnections = stringResource(R.string.settings_connections)
    val strInterface = stringResource(R.string.settings_interface)
    val strNetwork = stringResource(R.string.network)
    val strEpg = stringResource(R.string.epg)
    val strPlaylists = stringResource(R.string.my_playlists)
    val strStorage = stringResource(R.string.storage)
    val strDevice = stringResource(R.string.device)
    // This order sets the order of both the sidebar and the content. Titles must be distinct,
    // because they key the maps below, and two equal titles would share one requester and one
    // start index.
    val sections = listOf(strPlayer, strConnections, strInterface, strNetwork, strEpg, strPlaylists, strStorage, strDevice)
    // The list is rebuilt on every composition, but remember compares keys by equality. The
    // requesters therefore survive until a title text actually changes. Each map holds one
    // requester per section.
    val sectionFocus = remember(sections) { sections.associateWith { FocusRequester() } }
    val contentFirstFocus = remember(sections) { sections.associateWith { FocusRequester() } }
    // Index du titre de chaque section dans la liste, relevé en la bâtissant.
    val debuts = remember { HashMap<String, Int>() }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // The scroll and the focus move run in the screen's coroutine scope, so the click or key
    // handler returns at once.
    val allerA: (String) -> Unit = { section ->
        scope.launch {
            // A section with no recorded start scrolls to index 0, the top of the list.
            listState.scrollToItem(debuts[section] ?: 0)
            // The pause gives the list time to compose the rows around the new position before
            // focus is requested. If the target row is still not attached, requestFocus throws,
            // runCatching absorbs it, and focus stays where it was.
            delay(80)
            // getValue throws for a title that is not in the map, and that is also absorbed here.
            // In sections built with cibler false, this requester is only attached if the row code
            // it was passed to attaches it.
            runCatching { contentFirstFocus.getValue(section).requestFocus() }
        }
    }

    Row(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(
            Modifier.width(260.dp).fillMaxHeight().background(Color.Black.copy(alpha = 0.92f))
                .padding(start = 32.dp, top = 24.dp, end = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                stringResource(R.string.settings),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
                modifier = Modifier.padding(bottom = 16.dp),
            )
            sections.forEach { section ->
                TvCategoryCard(
                    title = section,
                    subtitle = null,
                    isSelected = false,
                    onClick = { allerA(section) },
                    modifier = Modifier.fillMaxWidth().focusRequester(sectionFocus.getValue(section)).onPreviewKeyEvent {
                        // Only key-down events are handled, so key-up events pass through
                        // untouched.
                        if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        when (it.key) {
                            // Left calls onOpenDrawerFromSidebar and Right jumps into the section
                            // as a click would. Both return true, so the default focus move does
                            // not also happen. Other keys, including Up and Down, keep the normal
                            // movement between cards.
                            Key.DirectionLeft -> onOpenDrawerFromSidebar()
                            Key.DirectionRight -> allerA(section)
                            else -> return@onPreviewKeyEvent false
                        }
                        true
                    },
                    compact = true,
                )
            }
        }

        // listState is shared with allerA, which scrolls this list by item index.
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxHeight(),
            contentPadding = PaddingValues(start = 24.dp, top = 24.dp, end = 32.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // n counts the lazy items added so far: one title per section plus one item per row.
            // This count is what keeps debuts correct. For example, Player has 9 rows, so Player
            // starts at 0, Connections at 10, Interface at 14 and Network at 19.
            var n = 0
            // Titre de section ; avec [cibler], la première ligne porte le requester de la section.
            fun section(titre: String, cibler: Boolean, lignes: List<@Composable LazyItemScope.() -> Unit>) {
                // The start is recorded before any item is added, so it points at the section
                // title rather than its first row.
                debuts[titre] = n
                item { Text(titre, color = Color.White.copy(alpha = 0.6f), fontSize = 15.sp, modifier = Modifier.padding(top = 16.dp)) }
                lignes.forEachIndexed { i, ligne ->
                    if (i == 0 && cibler) item { Box(Modifier.focusRequester(contentFirstFocus.getValue(titre))) { ligne() } }
                    else item(content = ligne)
                }
                // Adding rows to a section without updating this count would shift the start index
                // of every later section.
                n += 1 + lignes.size
            }
            // Player and Connections pass false. Their first rows, BufferSizeItem and
            // traktItemContent, receive the contentFirstFocus map and the section title as
            // arguments instead of being wrapped.
            section(strPlayer, false, listOf(
                { with(BufferSizeItem(bufferSizeMode, choixOuvert, contentFirstFocus, sectionFocus, strPlayer)) { Content() } },
                { with(DecoderLiveItem(decoderModeLive, choixOuvert)) { Content() } },
                { with(DecoderVodItem(decoderModeMovies, choixOuvert)) { Content() } },
                { with(AudioSoftwareItem(audioSoftwareDecoding, viewModel)) { Content() } },
                { SeekStepItem(seekStepSeconds, choixOuvert)(this, currentComposer, 0) },
                { with(SubtitleSizeItem(subtitleSizeSp, choixOuvert)) { Content() } },
                { SubtitleColorItem(subtitleColor, choixOuvert)(this, currentComposer, 0) },
                { SubtitlePreviewItem(subtitleSizeSp, subtitleColor)(this, currentComposer, 0) },
                { ResetItem(confirmerReinitialisation)(this, currentComposer, 0) },
            ))
            section(strConnections, false, listOf(
                { traktItemContent(traktUser, viewModel, contentFirstFocus, strConnections, disconnectTarget, showTraktDialog) },
                { traktSyncItemContent(viewModel, traktScrobble) },
                { openSubtitlesItemContent(osUser, viewModel, disconnectTarget, showOsLogin) },
            ))
            section(strInterface, true, listOf(
                { with(LaunchPageSettingsItem(defaultLaunchPage, choixOuvert)) { Content() } },
                { with(SidebarSettingsItem(viewModel, sidebarExpand)) { Content() } },
                { with(GuideTabSettingItem(viewModel, guideTabEnabled)) { invoke() } },
                { with(ScreensaverSettingItem(viewModel, screensaverActive)) { invoke() } },
            ))
            // The DNS row only opens Choix.DNS. The list of providers is shown by
            // DialoguesReglages.
            section(strNetwork, true, listOf(
                { DnsItem(dnsServer, choixOuvert)(this, currentComposer, 0) },
                { with(TestConnexionItem(viewModel)) { invoke() } },
            ))
            section(strEpg, true, listOf({ with(EpgItem(viewModel, epgStatus)) { invoke() } }))
            section(strPlaylists, true, listOf(
                { PlaylistsItem(onLogout, session)(this, currentComposer, 0) },
                { SettingsActionItem(stringResource(R.string.active_profile), session.value?.profileName, Icons.Default.AccountCircle, onNavigateToEditProfile) },
                { SettingsActionItem(stringResource(R.string.manage_profiles), null, Icons.Default.Group, onManageProfiles) },
                { with(RecordingsSettingsItem(viewModel, onPlayM3uUrl)) { Content() } },
            ))
            section(strStorage, true, listOf(
                { with(CacheItem(viewModel, cacheInfo)) { invoke() } },
                { ClearCacheItemContent(context, viewModel) },
                { with(StorageItem(cacheInfo)) { invoke() } },
                { SettingsActionItem(stringResource(R.string.downloads), null, Icons.Default.Download, { showDownloads.value = true }) },
            ))
            section(strDevice, true, listOf(
                { SettingsDeviceIdItem(deviceInfo) },
                { SettingsDeviceKeyItem(deviceInfo) },
                { SettingsLicenseStatusItem(licence, deviceInfo) },
            ))
        }
    }

    // The dialogs sit outside the Row and read the same holders that the rows write. Dialog opens
    // its own window, so the dialogs appear above the screen whatever their place in the code.
    DialoguesReglages(viewModel, choixOuvert, disconnectTarget, showOsLogin, showTraktDialog, confirmerReinitialisation, showDownloads, onPlayContent)
}

@Composable
private fun DialoguesReglages(
    viewModel: SettingsViewModel,
    choixOuvert: MutableState<Choix?>,
    disconnectTarget: MutableState<String?>,
    showOsLogin: MutableState<Boolean>,
    showTraktDialog: MutableState<Boolean>,
    confirmerReinitialisation: MutableState<Boolean>,
    showDownloads: MutableState<Boolean>,
    onPlayContent: (String, Int, StreamType) -> Unit,
) {
    // choixOuvert holds a single Choix, so at most one option list is open at a time. fermer sets
    // it back to null and is used both after a choice and on dismiss.
    choixOuvert.value?.let { choix ->
        val fermer = { choixOuvert.value = null }
        when (choix) {
            // Each branch collects the current value itself, so the ticked option follows the view
            // model while the list is open. The label looks up three resource ids using the option
            // as an index, which works because MODES_TAMPON is 0, 1, 2.
            Choix.TAMPON -> DialogueChoix(stringResource(R.string.buffer_size), MODES_TAMPON, viewModel.bufferSizeMode.collectAsState().value,
                { stringResource(listOf(R.string.buffer_standard, R.string.buffer_large, R.string.buffer_max)[it]) }, viewModel::setBufferSizeMode, fermer)
            Choix.MOTEUR_LIVE -> DialogueChoix(stringResource(R.string.decoder_live_title), MODES_MOTEUR, viewModel.decoderModeLive.collectAsState().value,
                { optionDepuis(texteMoteur(it)).libelle }, viewModel::setDecoderModeLive, fermer)
            Choix.MOTEUR_VOD -> DialogueChoix(stringResource(R.string.decoder_vod_title), MODES_MOTEUR, viewModel.decoderModeMovies.collectAsState().value,
                { optionDepuis(texteMoteur(it)).libelle }, viewModel::setDecoderModeMovies, fermer)
            // The options are raw provider names. libelleDns localizes only "System", and a stored
            // value outside the list leaves the first option focused.
            Choix.DNS -> DialogueChoix(stringResource(R.string.dns_server), FOURNISSEURS_DNS, viewModel.dnsServer.collectAsState().value,
                { libelleDns(it) }, viewModel::setDnsServer, fermer)
            Choix.SAUT -> DialogueChoix(stringResource(R.string.no_seek), SAUTS, viewModel.seekStepSeconds.collectAsState().value,
                { stringResource(R.string.seek_seconds, it) }, viewModel::setSeekStepSeconds, fermer)
            Choix.COULEUR_ST -> DialogueChoix(stringResource(R.string.subtitle_color), COULEURS_ST, viewModel.subtitleColor.collectAsState().value,
                { libelleCouleurSousTitres(it) }, viewModel::setSubtitleColor, fermer)
            Choix.TAILLE_ST -> DialogueChoix(stringResource(R.string.subtitle_size), TAILLES_ST, viewModel.subtitleSizeSp.collectAsState().value,
                { libelleTailleSousTitres(it) }, viewModel::setSubtitleSizeSp, fermer)
            // The label is found by the option's position in PAGES_DEMARRAGE, so both lists must
            // keep the same order. For example, "movies" is at index 2 and shows movies_title.
            Choix.PAGE_DEMARRAGE -> DialogueChoix(stringResource(R.string.launch_page), PAGES_DEMARRAGE, viewModel.defaultLaunchPage.collectAsState().value,
                { stringResource(listOf(R.string.home_title, R.string.live_tv, R.string.movies_title, R.string.series_title)[PAGES_DEMARRAGE.indexOf(it)]) },
                viewModel::setDefaultLaunchPage, fermer)
        }
    }

    // Confirm calls resetPlayer and closes the box. Cancel and dismiss only close it.
    if (confirmerReinitialisation.value) {
        BoiteTv(stringResource(R.string.player_reset), { confirmerReinitialisation.value = false }) {
            Text(stringResource(R.string.player_reset_desc), color = Color.White.copy(alpha = 0.8f))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                BoutonPremier(stringResource(R.string.confirm)) {
                    viewModel.resetPlayer()
                    confirmerReinitialisation.value = false
                }
                TvDialogButton(stringResource(R.string.cancel)) { confirmerReinitialisation.value = false }
            }
        }
    }

    // The string "trakt" selects the Trakt label, and any other value selects the OpenSubtitles
    // label. The same string is passed to disconnect.
    disconnectTarget.value?.let { cible ->
        val fermer = { disconnectTarget.value = null }
        BoiteTv(stringResource(R.string.disconnect_question, stringResource(if (cible == "trakt") R.string.trakt else R.string.opensubtitles)), fermer) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                BoutonPremier(stringResource(R.string.disconnect)) {
                    viewModel.disconnect(cible)
                    fermer()
                }
                TvDialogButton(stringResource(R.string.cancel), fermer)
            }
        }
    }

    if (showTraktDialog.value) {
        // The code stays null until the view model provides one. Until then the box shows the
        // connecting text.
        val code by viewModel.traktCode.collectAsState()
        val traktUser by viewModel.traktUser.collectAsState()
        // Closing by the button or by dismiss also cancels the pending connection, unlike the
        // automatic close below.
        val fermer = {
            viewModel.cancelTraktConnect()
            showTraktDialog.value = false
        }
        // The box closes without cancelling once traktUser is non-null. The effect also runs on
        // first composition, so the box closes at once if a user is already set.
        LaunchedEffect(traktUser) { if (traktUser != null) showTraktDialog.value = false }
        BoiteTv(stringResource(R.string.trakt), fermer) {
            // The value is copied into a local val because a delegated property cannot be smart
            // cast after the null check.
            val c = code
            if (c == null) {
                Text(stringResource(R.string.connecting), color = Color.White)
            } else {
                Text(stringResource(R.string.trakt_code_hint, c.verificationUrl), color = Color.White.copy(alpha = 0.8f))
                Text(c.userCode, color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
            }
            BoutonPremier(stringResource(R.string.cancel), fermer)
        }
    }

    if (showOsLogin.value) {
        val osUser by viewModel.osUser.collectAsState()
        val erreur by viewModel.osError.collectAsState()
        // The fields are remembered inside the if, so closing the box drops them and they start
        // empty the next time it opens.
        var utilisateur by remember { mutableStateOf("") }
        var motDePasse by remember { mutableStateOf("") }
        // The box closes as soon as osUser is set, including when a user is already present on
        // first composition.
        LaunchedEffect(osUser) { if (osUser != null) showOsLogin.value = false }
        BoiteTv(stringResource(R.string.opensubtitles_login), { showOsLogin.value = false }) {
            CustomTvTextField(utilisateur, { utilisateur = it }, stringResource(R.string.username), Icons.Default.AccountCircle, focusInitial = true)
            CustomTvTextField(motDePasse, { motDePasse = it }, stringResource(R.string.password), Icons.Default.Lock)
            erreur?.let { Text(it, color = Color(0xFFE50914), fontSize = 13.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The previous error is cleared before the new attempt. Only the username is
                // trimmed, and the password is sent exactly as typed.
                TvDialogButton(stringResource(R.string.sign_in)) {
                    viewModel.clearOsError()
                    viewModel.loginOpenSubtitles(utilisateur.trim(), motDePasse)
                }
                TvDialogButton(stringResource(R.string.cancel)) { showOsLogin.value = false }
            }
        }
    }

    if (showDownloads.value) {
        val telechargements by viewModel.downloads.collectAsState()
        val fermer = { showDownloads.value = false }
        BoiteTv(stringResource(R.string.downloads), fermer) {
            // Only completed downloads are listed. The empty message appears when none are
            // complete, even if some are still in progress.
            val finis = telechargements.filter { it.isComplete }
            if (finis.isEmpty()) Text(stringResource(R.string.no_downloads), color = Color.White.copy(alpha = 0.7f))
            finis.forEach { d ->
                SettingsActionItem(d.title, null, Icons.Default.PlayArrow, {
                    fermer()
                    // The box closes before playback starts. A missing or non-numeric videoId
                    // becomes -1, and every entry plays as StreamType.MOVIE.
                    onPlayContent(d.filePath, d.videoId?.toIntOrNull() ?: -1, StreamType.MOVIE)
                })
            }
            BoutonPremier(stringResource(R.string.close), fermer)
        }
    }
}

/** Liste d'options ; l'option en cours est cochée et prend le focus à l'ouverture. */
@Composable
private fun <T> DialogueChoix(
    titre: String,
    options: List<T>,
    actuelle: T,
    libelle: @Composable (T) -> String,
    onChoix: (T) -> Unit,
    fermer: () -> Unit,
) {
    val focus = remember { FocusRequester() }
    BoiteTv(titre, fermer) {
        options.forEach { option ->
            val choisie = option == actuelle || (actuelle !in options && option == options.first())
            SettingsActionItem(
                title = libelle(option),
                subtitle = null,
                icon = Icons.Default.PlayArrow,
                onClick = {
                    onChoix(option)
                    fermer()
                },
                modifier = if (choisie) Modifier.focusRequester(focus) else Modifier,
                type = TypeReglage.INTERRUPTEUR,
                switchValue = option == actuelle,
            )
        }
    }
    // This runs once, after the option rows have been composed. runCatching covers a requester
    // that was never attached, as happens with an empty option list.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}

@Composable
private fun BoiteTv(titre: String, fermer: () -> Unit, contenu: @Composable ColumnScope.() -> Unit) {
    // Back or a tap outside the box calls fermer, the same action as the box's own close buttons.
    Dialog(onDismissRequest = fermer) {
        Column(
            Modifier.width(560.dp).background(Color(0xFF1A1A1A), RoundedCornerShape(16.dp)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(titre, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            contenu()
        }
    }
}

// Bouton qui prend le focus à l'ouverture de sa boîte.
@Composable
private fun BoutonPremier(texte: String, onClick: () -> Unit) {
    // The Box carries the requester around TvDialogButton, which takes no modifier here.
    val focus = remember { FocusRequester() }
    Box(Modifier.focusRequester(focus)) { TvDialogButton(texte, onClick) }
    // The effect is keyed on Unit, so it runs once each time the button enters composition. The
    // button takes focus when its box opens but not on later recompositions.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}


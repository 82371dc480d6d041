/*
 * Builds the full-screen TV video player on top of GlobalPlayerViewModel. The view model is
 * started with the stream ids and closed when the screen leaves. Its flows drive the picture, the
 * buffering spinner, subtitles, the error panel and the controls. Controls show on a key press and
 * stay while a menu is open or playback is paused, then hide 5 s later. While they are hidden, the
 * screen box holds focus and maps remote keys to play/pause and 10 s seeks. Back closes a menu
 * first, then the controls, then the player. A second overload adapts the replay overlay's
 * callbacks to the main player.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.player

import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.GlobalPlayerViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.TrackUi
import kotlinx.coroutines.delay

private val Accent = Color(0xFFE50914)
private val TexteSecondaire = Color(0xFFB3B3B3)
/**
 * The seek step in milliseconds, applied in both directions.
 */
private const val SAUT_MS = 10_000L

/**
 * Lecteur plein écran : [streamId] est l'id local de la fiche, [seriesId] et [episodeId] ceux de
 * la série et de l'épisode. À la fin d'un épisode, [onNext] reçoit l'épisode suivant ; sans
 * suivant, [onBack]. OK lit / met en pause, gauche et droite reculent / avancent de 10 s, les
 * autres touches montrent les contrôles (audio, sous-titres, format, épisode suivant).
 */
@Composable
fun TvPlayerScreen(
    streamUrl: String,
    streamId: Int?,
    seriesId: String?,
    episodeId: Int?,
    onBack: () -> Unit,
    onNext: (PlaylistItem) -> Unit,
    modifier: Modifier = Modifier,
    isLive: Boolean = false,
    viewModel: GlobalPlayerViewModel = hiltViewModel(),
) {
    // Playback restarts when the url, stream id or episode id changes. seriesId and isLive are
    // passed along but are not keys.
    LaunchedEffect(streamUrl, streamId, episodeId) { viewModel.start(streamUrl, streamId, seriesId, episodeId, isLive) }
    // close runs when the screen leaves composition or the view model instance changes.
    DisposableEffect(viewModel) { onDispose { viewModel.close() } }

    val player by viewModel.player.collectAsState()
    val title by viewModel.title.collectAsState()
    val isBuffering by viewModel.isBuffering.collectAsState()
    val isPlaying by viewModel.isPlaying.collectAsState()
    val ended by viewModel.ended.collectAsState()
    val error by viewModel.error.collectAsState()
    val software by viewModel.softwareDecoding.collectAsState()
    val videoAspect by viewModel.videoAspect.collectAsState()
    val subtitleText by viewModel.subtitleText.collectAsState()
    val audioTracks by viewModel.audioTracks.collectAsState()
    val subtitleTracks by viewModel.subtitleTracks.collectAsState()
    val nextEpisode by viewModel.nextEpisode.collectAsState()

    // The side menu that is open; NONE means no menu.
    var menu by remember { mutableStateOf(PlayerMenu.NONE) }
    // Controls start out shown, so they are visible at launch and the hide countdown runs from the
    // start.
    var controles by remember { mutableStateOf(true) }
    // 0 : image entière, 1 : étirée à l'écran, 2 : zoomée.
    var format by rememberSaveable { mutableIntStateOf(0) }
    // position and duree are copies polled from the player while the controls are shown, not live
    // values.
    var position by remember { mutableLongStateOf(0L) }
    var duree by remember { mutableLongStateOf(0L) }
    // The focus target of the screen box, whose key handler acts only while it holds focus.
    val focusEcran = remember { FocusRequester() }

    // Fin du flux : épisode suivant s'il y en a un, sinon retour.
    LaunchedEffect(ended) {
        // With a next episode, onNext receives it; otherwise onBack runs. While ended is false,
        // nothing happens.
        if (ended) nextEpisode?.let(onNext) ?: onBack()
    }
    // Contrôles masqués après 5 s sans menu ouvert ; position relue tant qu'ils sont affichés.
    LaunchedEffect(controles, menu, isPlaying) {
        // Any change of key restarts this effect, which resets the 5 s countdown.
        if (!controles) return@LaunchedEffect
        var restant = 5_000L
        // The loop ends only once 5 s have passed, no menu is open and playback is running. Each
        // 500 ms tick refreshes position and duration, with negative durations clamped to 0.
        // Example: paused at 3 s, the loop keeps polling; resuming restarts the effect with a
        // fresh 5 s.
        while (restant > 0 || menu != PlayerMenu.NONE || !isPlaying) {
            player?.let { position = it.currentPosition; duree = it.duration.coerceAtLeast(0L) }
            delay(500)
            restant -= 500
        }
        controles = false
    }
    LaunchedEffect(controles, error) {
        // Focus goes back to the screen box when the controls hide, so its key handler receives
        // presses. This is skipped while the error panel owns focus. runCatching absorbs the
        // failure when the requester is not attached.
        if (!controles && error == null) runCatching { focusEcran.requestFocus() }
    }

    BackHandler {
        // Back works in order: close the menu, else hide the controls (not while an error shows),
        // else leave the player.
        when {
            menu != PlayerMenu.NONE -> menu = PlayerMenu.NONE
            controles && error == null -> controles = false
            else -> onBack()
        }
    }

    Box(
        modifier
            .fillMaxSize()
            .background(Color.Black)
            .clipToBounds()
            .focusRequester(focusEcran)
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown || e.key == Key.Back || error != null) return@onPreviewKeyEvent false
                // Key up, Back and every key during an error pass through. While the controls
                // show, only play/pause is handled here and the focused buttons get the rest. With
                // the controls hidden, any key down is consumed and reveals the controls, even one
                // with no action.
                if (controles && e.key != Key.MediaPlayPause) return@onPreviewKeyEvent false
                when (e.key) {
                    Key.DirectionCenter, Key.Enter, Key.MediaPlayPause -> viewModel.togglePlayPause()
                    Key.DirectionLeft, Key.MediaRewind -> viewModel.seekBy(-SAUT_MS)
                    Key.DirectionRight, Key.MediaFastForward -> viewModel.seekBy(SAUT_MS)
                    else -> Unit
                }
                // Every handled key shows the controls, which restarts the hide countdown.
                controles = true
                true
            }
            .focusable(),
        contentAlignment = Alignment.Center,
    ) {
        // Without a known aspect ratio (0 or less), 16:9 is assumed.
        val ratio = videoAspect.takeIf { it > 0f } ?: (16f / 9f)
        // update runs again when player changes, so a new player instance is attached to the same
        // TextureView.
        AndroidView(
            factory = { TextureView(it) },
            update = { vue -> player?.setVideoTextureView(vue) },
            modifier = when (format) {
                1 -> Modifier.fillMaxSize()
                // Zoom fills the height at the video ratio and then scales by 1.33, so the edges
                // spill past the screen and clipToBounds cuts them off.
                2 -> Modifier.fillMaxHeight().aspectRatio(ratio).graphicsLayer { scaleX = 1.33f; scaleY = 1.33f }
                else -> Modifier.aspectRatio(ratio)
            },
        )

        // Subtitles sit 150 dp up while the controls show, so the bottom bar does not cover them,
        // and 48 dp up otherwise.
        if (subtitleText.isNotBlank()) {
            Text(
                subtitleText,
                Modifier.align(Alignment.BottomCenter).padding(bottom = if (controles) 150.dp else 48.dp)
                    .background(Color.Black.copy(alpha = 0.55f)).padding(horizontal = 10.dp, vertical = 4.dp),
                color = Color.White,
                fontSize = 24.sp,
                textAlign = TextAlign.Center,
            )
        }

        // The spinner is hidden while an error is shown.
        if (isBuffering && error == null) CircularProgressIndicator(color = Accent)

        // Copied to a local val so the null check holds.
        val erreur = error
        if (erreur != null) {
            Column(
                Modifier.background(Color.Black.copy(alpha = 0.8f)).padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(stringResource(R.string.playback_error), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(erreur, color = TexteSecondaire, fontSize = 14.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    val premier = remember { FocusRequester() }
                    // The software-decoding retry is offered only when software decoding is not
                    // already on. In either case the first button takes focus.
                    if (!software) {
                        Button(onClick = viewModel::retrySoftware, modifier = Modifier.focusRequester(premier), content = ComposableSingletonsTvPlayerScreenKt.lambda1)
                        Button(onClick = viewModel::retry, content = ComposableSingletonsTvPlayerScreenKt.lambda2)
                    } else {
                        Button(onClick = viewModel::retry, modifier = Modifier.focusRequester(premier), content = ComposableSingletonsTvPlayerScreenKt.lambda3)
                    }
                    Button(onClick = onBack, content = ComposableSingletonsTvPlayerScreenKt.lambda4)
                    // Keyed on software, so after switching to software decoding, focus moves to
                    // the new first button.
                    LaunchedEffect(software) { runCatching { premier.requestFocus() } }
                }
            }
        } else if (controles) {
            // The controls and the menu appear only when there is no error.
            Controles(
                title = title,
                position = position,
                duree = duree,
                nextEpisode = nextEpisode,
                onMenu = { menu = it },
                onNext = onNext,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
            if (menu != PlayerMenu.NONE) {
                MenuLecteur(
                    menu = menu,
                    audioTracks = audioTracks,
                    subtitleTracks = subtitleTracks,
                    format = format,
                    onAudio = { viewModel.selectAudio(it); menu = PlayerMenu.NONE },
                    onSubtitle = { viewModel.selectSubtitle(it); menu = PlayerMenu.NONE },
                    onFormat = { format = it; menu = PlayerMenu.NONE },
                    modifier = Modifier.align(Alignment.CenterEnd),
                )
            }
        }
    }
    // A subtitle search is triggered each time the subtitle menu opens.
    LaunchedEffect(menu) { if (menu == PlayerMenu.SUBTITLE) viewModel.searchSubtitles() }
}

/** Lecteur en surcouche (replay du sport) : se ferme au retour comme à la fin du flux. */
@Composable
fun TvPlayerScreen(
    streamUrl: String,
    programId: Int,
    isLive: Boolean = false,
    isRadio: Boolean = false,
    onBack: () -> Unit,
    onClosePlayer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Delegates with no stream, series or episode id. Any next-episode call is mapped to
    // onClosePlayer, so it closes the overlay.
    TvPlayerScreen(streamUrl, null, null, null, onBack, { onClosePlayer() }, modifier, isLive)
}

/**
 * The bottom bar shows the title, a progress row only when the duration is known (above 0), and
 * the menu buttons. The next-episode button appears only when an episode exists.
 */
@Composable
private fun Controles(
    title: String,
    position: Long,
    duree: Long,
    nextEpisode: PlaylistItem?,
    onMenu: (PlayerMenu) -> Unit,
    onNext: (PlaylistItem) -> Unit,
    modifier: Modifier,
) {
    val premier = remember { FocusRequester() }
    Column(
        modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
            .padding(horizontal = 48.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        if (duree > 0) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(temps(position), color = TexteSecondaire, fontSize = 14.sp)
                Box(Modifier.weight(1f).height(4.dp).background(Color.White.copy(alpha = 0.2f))) {
                    // The fill fraction is position divided by duration, clamped to 0..1. Example:
                    // 30 min into 2 h gives 0.25.
                    Box(Modifier.fillMaxWidth((position.toFloat() / duree).coerceIn(0f, 1f)).fillMaxHeight().background(Accent))
                }
                Text(temps(duree), color = TexteSecondaire, fontSize = 14.sp)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = { onMenu(PlayerMenu.AUDIO) }, modifier = Modifier.focusRequester(premier)) { Text(stringResource(R.string.language)) }
            Button(onClick = { onMenu(PlayerMenu.SUBTITLE) }) { Text(stringResource(R.string.subtitles)) }
            Button(onClick = { onMenu(PlayerMenu.ASPECT) }) { Text(stringResource(R.string.player_aspect)) }
            nextEpisode?.let { suivant ->
                Button(onClick = { onNext(suivant) }) { Text(stringResource(R.string.next_episode)) }
            }
        }
    }
    // Keyed on Unit, so focus moves to the first button once when the bar appears, not on each
    // position update.
    LaunchedEffect(Unit) { runCatching { premier.requestFocus() } }
}

/**
 * The side list for the open menu. Each row's action calls back, and the callers in TvPlayerScreen
 * close the menu afterwards.
 */
@Composable
private fun MenuLecteur(
    menu: PlayerMenu,
    audioTracks: List<TrackUi>,
    subtitleTracks: List<TrackUi>,
    format: Int,
    onAudio: (TrackUi) -> Unit,
    onSubtitle: (TrackUi?) -> Unit,
    onFormat: (Int) -> Unit,
    modifier: Modifier,
) {
    // (libellé, choisi, action) de chaque ligne du menu.
    val lignes: List<Triple<String, Boolean, () -> Unit>> = when (menu) {
        PlayerMenu.AUDIO -> audioTracks.map { Triple(it.label, it.selected) { onAudio(it) } }
        // The subtitle list starts with a "disabled" row that passes null and is checked when no
        // track is selected. With no tracks at all, the list is empty and the no-track message
        // shows instead.
        PlayerMenu.SUBTITLE -> if (subtitleTracks.isEmpty()) emptyList() else
            listOf(Triple(stringResource(R.string.disabled), subtitleTracks.none { it.selected }) { onSubtitle(null) }) +
                subtitleTracks.map { Triple(it.label, it.selected) { onSubtitle(it) } }
        // The row index is the format value: 0 fit, 1 fill, 2 zoom, matching the when that sizes
        // the video.
        PlayerMenu.ASPECT -> listOf(R.string.aspect_fit, R.string.aspect_fill, R.string.aspect_zoom)
            .mapIndexed { i, texte -> Triple(stringResource(texte), i == format) { onFormat(i) } }
        PlayerMenu.NONE -> emptyList()
    }
    // A new requester is made for each menu, so focus goes to the first row of the menu just
    // opened.
    val premier = remember(menu) { FocusRequester() }
    LazyColumn(
        modifier.width(340.dp).fillMaxHeight().background(Color.Black.copy(alpha = 0.85f)).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (lignes.isEmpty()) item { Text(stringResource(R.string.no_track_available), color = TexteSecondaire) }
        items(lignes.size) { i ->
            val (libelle, choisi, action) = lignes[i]
            Button(onClick = action, modifier = if (i == 0) Modifier.fillMaxWidth().focusRequester(premier) else Modifier.fillMaxWidth()) {
                Text(if (choisi) "✓  $libelle" else libelle, maxLines = 1)
            }
        }
    }
    // Focus is requested again when the row count changes, as when a subtitle search adds tracks.
    // Only the first row carries the requester.
    LaunchedEffect(menu, lignes.size) { runCatching { premier.requestFocus() } }
}

/**
 * Formats milliseconds as h:mm:ss from one hour up, and as m:ss below that. Example: 3 725 000 ms
 * is 3725 s, shown as 1:02:05; 65 000 ms is shown as 1:05.
 */
private fun temps(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

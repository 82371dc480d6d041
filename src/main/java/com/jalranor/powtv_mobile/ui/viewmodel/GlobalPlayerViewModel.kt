/*
 * Drives full-screen playback. `start` records the stream's identity, then runs one coroutine in a
 * fixed order. That coroutine loads the catalogue entry, finds a resume position and turns an M3U
 * list into its first URL. It then builds the player through `preparer`, starts the periodic save,
 * loads the series info and works out the Trakt target. The listener `ecouteur` feeds the
 * StateFlows the UI reads, sends scrobble start and pause, and triggers the end-of-stream path.
 * Every reload (retry, software decoding, a downloaded subtitle) goes through `preparer`, which
 * rebuilds the player from `urlResolue` and `sousTitre`, so those must be set first. `close`, also
 * called from `onCleared`, finishes the session and releases the player, and the last writes run
 * on the separate `ecriture` scope.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.model.XtreamEpisode
import com.jalranor.powtv_mobile.data.model.languePreferee
import com.jalranor.powtv_mobile.data.parser.M3UParser
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.data.recording.RecordingRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.TmdbRepository
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.data.subtitle.SubtitleOption
import com.jalranor.powtv_mobile.data.subtitle.SubtitleRepository
import com.jalranor.powtv_mobile.data.trakt.ScrobbleTarget
import com.jalranor.powtv_mobile.data.trakt.TraktRepository
import com.jalranor.powtv_mobile.util.TitleCleaner
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Une piste audio ou de sous-titres du flux, ou un sous-titre OpenSubtitles ([enLigne]). */
data class TrackUi(
    val label: String,
    val selected: Boolean,
    val groupIndex: Int = -1,
    val trackIndex: Int = -1,
    val enLigne: SubtitleOption? = null,
)

/**
 * État du lecteur : flux à lire (une liste M3U est résolue en sa première entrée), ExoPlayer et son
 * décodage (matériel ou logiciel), pistes audio et sous-titres (du flux ou d'OpenSubtitles),
 * reprise et progression enregistrée, épisode suivant d'une série et scrobble Trakt.
 */
@HiltViewModel
class GlobalPlayerViewModel @Inject constructor(
    private val playbackRepository: PlaybackRepository,
    private val playlistRepository: PlaylistRepository,
    private val sessionRepository: SessionRepository,
    private val settingsRepository: SettingsRepository,
    private val subtitleRepository: SubtitleRepository,
    private val traktRepository: TraktRepository,
    private val tmdbRepository: TmdbRepository,
    private val m3uParser: M3UParser,
    recordingRepository: RecordingRepository,
    @Named("standard") okHttpClient: OkHttpClient,
    @Named("media") private val mediaOkHttpClient: OkHttpClient,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    /**
     * `SAUVEGARDE_MS` is the period of the progress-save loop that `start` launches for non-live
     * streams: one write every 10 s while playing.
     */
    private companion object {
        const val TAG = "GlobalPlayerVM"
        const val SAUVEGARDE_MS = 10_000L
    }

    /**
     * `preparer` replaces this with a brand-new ExoPlayer on every load or reload, and `close`
     * sets it back to null. Consumers must therefore follow the flow instead of keeping a player
     * reference.
     */
    private val _player = MutableStateFlow<ExoPlayer?>(null)
    val player: StateFlow<ExoPlayer?> = _player.asStateFlow()

    private val _title = MutableStateFlow("")
    val title: StateFlow<String> = _title.asStateFlow()
    /**
     * This starts true so the UI shows loading before the first player state arrives. Afterwards
     * it is true only while the state is `STATE_BUFFERING`.
     */
    private val _isBuffering = MutableStateFlow(true)
    val isBuffering: StateFlow<Boolean> = _isBuffering.asStateFlow()
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()
    /**
     * Set on `STATE_ENDED` and reset by `preparer`. It keeps the end-of-stream stop from also
     * being reported as a pause, and it stops `close` from calling `terminer` a second time.
     */
    private val _ended = MutableStateFlow(false)
    val ended: StateFlow<Boolean> = _ended.asStateFlow()
    // Message d'erreur de lecture ; null = lecture normale.
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    /**
     * `preparer` reads this when it builds the renderer factory. `start` resets it to false and
     * `retrySoftware` sets it to true.
     */
    private val _softwareDecoding = MutableStateFlow(false)
    val softwareDecoding: StateFlow<Boolean> = _softwareDecoding.asStateFlow()
    // Largeur / hauteur de l'image (0 tant qu'inconnue).
    private val _videoAspect = MutableStateFlow(0f)
    val videoAspect: StateFlow<Float> = _videoAspect.asStateFlow()
    /**
     * Text of the cues currently shown, one cue per line, or empty when none is on screen.
     */
    private val _subtitleText = MutableStateFlow("")
    val subtitleText: StateFlow<String> = _subtitleText.asStateFlow()
    private val _audioTracks = MutableStateFlow<List<TrackUi>>(emptyList())
    val audioTracks: StateFlow<List<TrackUi>> = _audioTracks.asStateFlow()
    /**
     * Holds the stream's own text tracks followed by the OpenSubtitles results; only the latter
     * carry `enLigne`.
     */
    private val _subtitleTracks = MutableStateFlow<List<TrackUi>>(emptyList())
    val subtitleTracks: StateFlow<List<TrackUi>> = _subtitleTracks.asStateFlow()
    /**
     * Only `chargerSerie` sets this, and only when the Xtream API returns a following episode.
     */
    private val _nextEpisode = MutableStateFlow<PlaylistItem?>(null)
    val nextEpisode: StateFlow<PlaylistItem?> = _nextEpisode.asStateFlow()

    /**
     * The stream identity is set by `start`. `streamId` together with `episodeId` keys both the
     * resume lookup and `upsertProgress`.
     */
    private var streamUrl = ""
    private var streamId: Int? = null
    private var seriesId: String? = null
    private var episodeId: Int? = null
    /**
     * This is overwritten inside `start`'s coroutine once the catalogue entry is known, so an
     * entry of type LIVE is treated as live even when the caller passed false.
     */
    private var isLive = false
    private var item: PlaylistItem? = null
    /**
     * Null for live or unmatched streams, and again after `terminer` has sent the stop, so the
     * stop goes out once.
     */
    private var scrobble: ScrobbleTarget? = null
    /**
     * The URL actually handed to ExoPlayer. `preparer` does nothing while this is null, that is,
     * until `resoudreFlux` has returned.
     */
    private var urlResolue: String? = null
    /**
     * The downloaded side-loaded subtitle, attached to the next MediaItem built by `preparer`.
     * `start` clears it so it never carries over to another stream.
     */
    private var sousTitre: MediaItem.SubtitleConfiguration? = null
    /**
     * Cached OpenSubtitles results. While the list is non-empty, `searchSubtitles` does not search
     * again for the same stream.
     */
    private var enLigne: List<SubtitleOption> = emptyList()
    /**
     * The periodic save loop's job; `close` cancels it.
     */
    private var sauvegarde: Job? = null
    /**
     * The Xtream episode found by `chargerSerie`. `cibleScrobble` needs its season and number, so
     * it must run after `chargerSerie`.
     */
    private var episodeCourant: XtreamEpisode? = null

    // Les dernières écritures (progression, fin de scrobble) survivent à la fermeture du lecteur.
    private val ecriture = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Each new player in `preparer` gets this same instance, and it is removed before the old
     * player is released, so a released player's callbacks no longer reach the flows.
     */
    private val ecouteur = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            _isBuffering.value = playbackState == Player.STATE_BUFFERING
            // End of stream: progress is saved and the scrobble stop is sent through `terminer`.
            if (playbackState == Player.STATE_ENDED) {
                _ended.value = true
                terminer()
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _isPlaying.value = isPlaying
            // Nothing is sent without a Trakt target. The percentage is read here, on the player's
            // thread, before the coroutine starts.
            val cible = scrobble ?: return
            val pourcent = pourcent()
            viewModelScope.launch {
                // `_ended` is read inside the coroutine, so the pause that comes with reaching the
                // end is not reported, since `terminer` sends a stop instead.
                if (isPlaying) traktRepository.scrobbleStart(cible, pourcent)
                else if (!_ended.value) traktRepository.scrobblePause(cible, pourcent)
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.w(TAG, "lecture : ${error.errorCodeName}", error)
            // The error code name becomes the UI message; `preparer` clears it on the next
            // attempt.
            _error.value = error.errorCodeName
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // The aspect is width times pixel ratio divided by height. For example, 1440×1080 with
            // a ratio of 1.333 gives about 1.78. A zero height is skipped to avoid dividing by
            // zero.
            if (videoSize.height > 0) _videoAspect.value = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
        }

        override fun onCues(cueGroup: CueGroup) {
            // Cues without text are dropped, so the line holds only textual cues.
            _subtitleText.value = cueGroup.cues.mapNotNull { it.text?.toString() }.joinToString("\n")
        }

        // Every track change rebuilds both the audio list and the subtitle list.
        override fun onTracksChanged(tracks: Tracks) = lirePistes(tracks)
    }

    /**
     * Lit [streamUrl] ; [streamId] est l'id local de la fiche (film ou série), [seriesId] et
     * [episodeId] les ids Xtream de la série et de l'épisode. Un direct ne garde ni reprise ni
     * progression.
     */
    fun start(streamUrl: String, streamId: Int?, seriesId: String?, episodeId: Int?, isLive: Boolean = false) {
        // Per-stream state is reset synchronously, before the async load, so the previous stream's
        // subtitle choice, search results and decoding mode are dropped.
        this.streamUrl = streamUrl
        this.streamId = streamId
        this.seriesId = seriesId
        this.episodeId = episodeId
        this.isLive = isLive
        sousTitre = null
        enLigne = emptyList()
        _softwareDecoding.value = false
        viewModelScope.launch {
            // The entry is looked up only for a known local id. Without one the title stays empty
            // and no Trakt target is found.
            val fiche = streamId?.let { playlistRepository.getItemsByIds(listOf(it)).firstOrNull() }
            item = fiche
            _title.value = fiche?.let { TitleCleaner.cleanDisplayTitle(it.name) }.orEmpty()
            val live = isLive || fiche?.streamType == StreamType.LIVE
            this@GlobalPlayerViewModel.isLive = live
            // The resume position comes from the first recent record with the same local id and
            // episode id that is not marked watched. Live streams and streams without a local id
            // start at 0.
            val reprise = if (live || streamId == null) null else playbackRepository.recents.first()
                .find { it.localId == streamId && it.episodeId == episodeId && !it.watched }?.positionMs
            // This must finish before `preparer`, because `preparer` returns early while
            // `urlResolue` is null.
            urlResolue = resoudreFlux(streamUrl)
            preparer(reprise ?: 0L)
            // Live streams get no periodic save. The loop is a child of `viewModelScope`, stopped
            // by `close` or when the view model is cleared.
            if (!live) sauvegarde = viewModelScope.launch {
                while (isActive) {
                    delay(SAUVEGARDE_MS)
                    sauverProgression()
                }
            }
            // `chargerSerie` runs first because an episode target needs `episodeCourant`.
            chargerSerie(fiche)
            scrobble = cibleScrobble(fiche)
            // If playback started while the target was still null, the listener sent nothing, so
            // the start is sent here.
            if (_isPlaying.value) scrobble?.let { traktRepository.scrobbleStart(it, pourcent()) }
        }
    }

    /** Relance la lecture là où elle s'est arrêtée. */
    fun retry() = preparer(_player.value?.currentPosition ?: 0L)

    /** Relance la lecture avec les décodeurs logiciels d'abord (vidéo et audio). */
    fun retrySoftware() {
        // The flag is set before `retry` because `preparer` reads it when building the codec
        // selector.
        _softwareDecoding.value = true
        retry()
    }

    fun togglePlayPause() {
        val p = _player.value ?: return
        if (p.isPlaying) p.pause() else p.play()
    }

    fun seekBy(deltaMs: Long) {
        val p = _player.value ?: return
        // Only the lower bound is clamped: a backward jump of 30 s at position 10 s lands on 0.
        p.seekTo((p.currentPosition + deltaMs).coerceAtLeast(0L))
    }

    /**
     * Audio uses the same override path as the stream's own subtitles.
     */
    fun selectAudio(track: TrackUi) = choisir(C.TRACK_TYPE_AUDIO, track)

    /** Choisit un sous-titre du flux ou d'OpenSubtitles ; null les coupe. */
    fun selectSubtitle(track: TrackUi?) {
        val p = _player.value ?: return
        // Disabling the text type turns off every text track, including a side-loaded one. The
        // lists are rebuilt at once so the UI shows nothing selected.
        if (track == null) {
            p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
            lirePistes(p.currentTracks)
            return
        }
        // A stream track is selected in place, while an OpenSubtitles entry needs a download and a
        // new player.
        val option = track.enLigne ?: return choisir(C.TRACK_TYPE_TEXT, track)
        viewModelScope.launch {
            // A failed download leaves playback as it was.
            val fichier = subtitleRepository.download(option) ?: return@launch
            sousTitre = MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(fichier))
                .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                .setLanguage(option.language)
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .build()
            // The player is rebuilt at the current position with the new subtitle configuration,
            // which carries the default selection flag.
            preparer(p.currentPosition)
        }
    }

    /** Cherche des sous-titres OpenSubtitles dans la langue de l'app (compte connecté requis). */
    fun searchSubtitles() {
        // Results are fetched once per stream, and `start` empties them. An empty result leaves
        // the list empty, so the next call searches again.
        if (enLigne.isNotEmpty()) return
        viewModelScope.launch {
            if (settingsRepository.openSubtitlesUser.first() == null) return@launch
            val fiche = item
            // Any preferred language other than FR searches in English.
            val langue = if (languePreferee() == "FR") "fr" else "en"
            // The TMDB id is passed only for movies; series are searched by title alone.
            val tmdbId = if (fiche?.streamType == StreamType.MOVIE) fiche.tmdbId else null
            // A failing search counts as no results instead of propagating.
            enLigne = runCatching { subtitleRepository.search(_title.value.ifBlank { null }, tmdbId, langue) }
                .getOrDefault(emptyList())
            // Rebuilding the lists shows the results after the stream's own subtitle tracks.
            _player.value?.let { lirePistes(it.currentTracks) }
        }
    }

    /**
     * Selects one track by the group and track indices stored in `TrackUi`; an index that no
     * longer exists in the current groups is ignored. It re-enables the type in case
     * `selectSubtitle(null)` had disabled it.
     */
    private fun choisir(type: Int, track: TrackUi) {
        val p = _player.value ?: return
        val groupe = p.currentTracks.groups.getOrNull(track.groupIndex) ?: return
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(type, false)
            .setOverrideForType(TrackSelectionOverride(groupe.mediaTrackGroup, track.trackIndex))
            .build()
    }

    private fun lirePistes(tracks: Tracks) {
        // Group indices come from the unfiltered list because `choisir` looks them up in
        // `currentTracks.groups`. Unsupported tracks are left out.
        fun pistes(type: Int) = tracks.groups.withIndex().filter { it.value.type == type }.flatMap { (g, groupe) ->
            (0 until groupe.length).filter { groupe.isTrackSupported(it) }.map { t ->
                val f = groupe.getTrackFormat(t)
                // Label order is the format label, then the language's display name, then the
                // 1-based track number. For example, a track at index 2 with neither label nor
                // language shows as "3".
                val libelle = listOfNotNull(f.label, f.language?.let { java.util.Locale(it).displayLanguage })
                    .firstOrNull { it.isNotBlank() } ?: "${t + 1}"
                TrackUi(libelle, groupe.isTrackSelected(t), g, t)
            }
        }
        _audioTracks.value = pistes(C.TRACK_TYPE_AUDIO)
        // OpenSubtitles entries are appended unselected with labels like "FR · release".
        _subtitleTracks.value = pistes(C.TRACK_TYPE_TEXT) +
            enLigne.map { TrackUi("${it.language.uppercase()} · ${it.release}", false, enLigne = it) }
    }

    /**
     * Rebuilds playback from scratch. It clears the error and ended flags, releases the previous
     * player and builds a new one at `positionMs` with the current decoding mode and side-loaded
     * subtitle. Playback starts as soon as the player is ready.
     */
    private fun preparer(positionMs: Long) {
        val url = urlResolue ?: return
        _error.value = null
        _ended.value = false
        _player.value?.let {
            it.removeListener(ecouteur)
            it.release()
        }
        // The flag is captured once, so a later change only applies to the next rebuild.
        val logiciel = _softwareDecoding.value
        // In software mode, decoders are reordered with software-only ones first (false sorts
        // before true), and hardware decoders stay as a fallback.
        val usine = DefaultRenderersFactory(context).setMediaCodecSelector { mime, secure, tunneling ->
            val decodeurs = MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunneling)
            if (logiciel) decodeurs.sortedBy { !it.softwareOnly } else decodeurs
        }
        val media = MediaItem.Builder().setUri(url).setSubtitleConfigurations(listOfNotNull(sousTitre)).build()
        _player.value = ExoPlayer.Builder(context, usine).build().apply {
            addListener(ecouteur)
            setMediaItem(media, positionMs)
            prepare()
            playWhenReady = true
        }
    }

    /** Une liste M3U est remplacée par l'URL de sa première entrée ; tout autre flux reste tel quel. */
    private suspend fun resoudreFlux(url: String): String {
        // The query string is ignored and the path lowercased, so ".../get.php?x=1" and "LIST.M3U"
        // are both treated as playlists.
        val chemin = url.substringBefore('?').lowercase()
        if (!chemin.endsWith(".m3u") && !chemin.endsWith("get.php")) return url
        return withContext(Dispatchers.IO) {
            runCatching {
                // The list is downloaded with the media client and parsed as a stream. Later
                // entries are parsed but only the first URL is kept.
                mediaOkHttpClient.newCall(Request.Builder().url(url).build()).execute().use { r ->
                    var premiere: String? = null
                    r.body?.byteStream()?.let { flux ->
                        m3uParser.parseStreaming(flux) { entree -> if (premiere == null) premiere = entree.streamUrl }
                    }
                    premiere
                }
            }.getOrNull() ?: url
        }
    }

    /** Épisode courant d'une série (pour Trakt) et épisode suivant, par l'API Xtream de sa playlist. */
    private suspend fun chargerSerie(fiche: PlaylistItem?) {
        // Only episodes that have both a series id and an episode id go further.
        val serie = seriesId ?: return
        val episode = episodeId ?: return
        // The entry's own profile is preferred, so the credentials match the playlist the episode
        // came from; otherwise the active profile is used.
        val profil = sessionRepository.profiles.first().find { it.id == fiche?.profileId }
            ?: sessionRepository.activeProfile.first()
        val id = profil?.identifiantsXtream() ?: return
        // The base is made to end with "/" before building `player_api.php` and the episode URL.
        val base = if (id.baseUrl.endsWith("/")) id.baseUrl else "${id.baseUrl}/"
        val api = "${base}player_api.php"
        // The current episode is searched by Xtream id across every season's list.
        episodeCourant = playlistRepository.fetchSeriesInfo(api, id.username, id.password, serie)
            ?.episodes?.values?.flatten()?.find { it.id == episode }
        val suivant = playlistRepository.getNextEpisode(api, id.username, id.password, serie, episode) ?: return
        // The next episode becomes a playable item in the Xtream series layout
        // base/series/user/password/id.ext, with mp4 when no extension is given.
        _nextEpisode.value = PlaylistItem(
            id = suivant.id.toString(),
            name = suivant.title ?: fiche?.name.orEmpty(),
            streamUrl = "${base}series/${id.username}/${id.password}/${suivant.id}.${suivant.containerExtension ?: "mp4"}",
            streamType = StreamType.SERIES,
            profileId = fiche?.profileId.orEmpty(),
        )
    }

    /**
     * Returns null for live or unknown streams. It uses the stored TMDB id, or else a TMDB search
     * by cleaned title, where a failed search counts as no match. A movie needs only the id, while
     * an episode also needs its season and number from `episodeCourant`.
     */
    private suspend fun cibleScrobble(fiche: PlaylistItem?): ScrobbleTarget? {
        if (fiche == null || isLive) return null
        val titre = TitleCleaner.cleanDisplayTitle(fiche.name)
        val tmdbId = fiche.tmdbId ?: runCatching {
            if (fiche.streamType == StreamType.MOVIE) tmdbRepository.findMovie(titre)?.id else tmdbRepository.findTv(titre)?.id
        }.getOrNull() ?: return null
        if (fiche.streamType == StreamType.MOVIE) return ScrobbleTarget.Movie(tmdbId)
        val ep = episodeCourant ?: return null
        return ScrobbleTarget.Episode(tmdbId, ep.season ?: return null, ep.episodeNum ?: return null)
    }

    /**
     * Progress on a 0..100 scale: 30 min into a 120 min file gives 25. It is 0 with no player or
     * no positive duration.
     */
    private fun pourcent(): Float {
        val p = _player.value ?: return 0f
        return if (p.duration > 0) p.currentPosition * 100f / p.duration else 0f
    }

    /**
     * Position and duration are read before launching because ExoPlayer is used from its
     * application thread, not from the IO scope. Live streams and unknown durations write nothing.
     */
    private fun sauverProgression() {
        val id = streamId ?: return
        val p = _player.value ?: return
        if (isLive || p.duration <= 0 || p.duration == C.TIME_UNSET) return
        val position = p.currentPosition
        val duree = p.duration
        ecriture.launch {
            // The write runs on `ecriture`, not `viewModelScope`, so it still completes after the
            // view model is cleared.
            playbackRepository.upsertProgress(id, position, duree, System.currentTimeMillis(), seriesId, episodeId)
        }
    }

    // Fin du flux ou fermeture : progression enregistrée et scrobble clos.
    private fun terminer() {
        // The percentage is read before `scrobble` is cleared, and clearing it keeps a second stop
        // from being sent.
        sauverProgression()
        val cible = scrobble ?: return
        val pourcent = pourcent()
        scrobble = null
        ecriture.launch { traktRepository.scrobbleStop(cible, pourcent) }
    }

    /** Arrête la lecture : progression enregistrée, scrobble clos, lecteur libéré. */
    fun close() {
        // The loop is cancelled first so it cannot write after the final save.
        sauvegarde?.cancel()
        // When the stream already ended, the listener has already run `terminer`.
        if (_player.value != null && !_ended.value) terminer()
        _player.value?.release()
        _player.value = null
    }

    /**
     * `onCleared` reuses `close`, so leaving without an explicit close still saves progress and
     * ends the scrobble.
     */
    override fun onCleared() = close()
}

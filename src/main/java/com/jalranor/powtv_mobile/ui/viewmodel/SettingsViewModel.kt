/*
 * Backs the settings screen. Most settings are SettingsRepository flows turned into eagerly shared
 * StateFlows by etat. Each setter writes back through enFond on Dispatchers.IO, so a new value
 * shows only once the repository flow emits it. Other sections keep their own MutableStateFlows,
 * filled on request: the Trakt device code, the OpenSubtitles error, the connection test, the EPG
 * status, recordings and cache figures. init reads the EPG status and cache figures and asks for a
 * licence check when the stored verdict is stale.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import android.content.Context
import android.os.StatFs
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.auth.AuthRepository
import com.jalranor.powtv_mobile.data.device.DeviceRepository
import com.jalranor.powtv_mobile.data.download.DownloadRepository
import com.jalranor.powtv_mobile.data.download.MyDownload
import com.jalranor.powtv_mobile.data.epg.EpgRepository
import com.jalranor.powtv_mobile.data.model.DeviceInfo
import com.jalranor.powtv_mobile.data.model.LicenseCheckResponse
import com.jalranor.powtv_mobile.data.network.ResolveurDns
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.data.recording.RecordingRepository
import com.jalranor.powtv_mobile.data.repository.ActivateurDePlaylist
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.session.SavedSession
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.session.UserProfileRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.data.subtitle.SubtitleRepository
import com.jalranor.powtv_mobile.data.trakt.TraktDeviceCode
import com.jalranor.powtv_mobile.data.trakt.TraktRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Réglages : lecteur, comptes Trakt et OpenSubtitles, interface, DNS et test de connexion,
 * guide TV, enregistrements, cache et stockage, identité de l'appareil et statut de licence
 * (tel que le serveur le donne).
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val playlistRepository: PlaylistRepository,
    private val sessionRepository: SessionRepository,
    private val settingsRepository: SettingsRepository,
    private val epgRepository: EpgRepository,
    private val playbackRepository: PlaybackRepository,
    private val downloadRepository: DownloadRepository,
    private val deviceRepository: DeviceRepository,
    private val subtitleRepository: SubtitleRepository,
    private val traktRepository: TraktRepository,
    private val recordingRepository: RecordingRepository,
    private val userProfileRepository: UserProfileRepository,
    private val resolveurDns: ResolveurDns,
    private val activateur: ActivateurDePlaylist,
    private val authRepository: AuthRepository,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    /** Résultat du test de connexion au serveur de la playlist active. */
    sealed class TestConnexion {
        /**
         * Shown before any test has run.
         */
        object Inactif : TestConnexion()
        /**
         * Set while a test runs; testerConnexion ignores calls in this state.
         */
        object EnCours : TestConnexion()
        /**
         * Time in milliseconds for the DNS lookup plus the TCP connect.
         */
        data class Joignable(val millis: Long) : TestConnexion()
        data class Injoignable(val cause: Cause) : TestConnexion()

        /**
         * AUCUNE_SOURCE means no parseable server URL exists, DNS an unknown host, DELAI a connect
         * timeout, REFUSE a refused connection, and AUTRE any other IOException.
         */
        enum class Cause { AUCUNE_SOURCE, DNS, DELAI, REFUSE, AUTRE }
    }

    /**
     * Eager sharing gives a value from creation on, with no collector needed; initial stands until
     * the repository's first emission.
     */
    private fun <T> Flow<T>.etat(initial: T): StateFlow<T> = stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    //--- INTERFACE ---
    val defaultLaunchPage: StateFlow<String> = settingsRepository.defaultLaunchPage.etat("home")
    val sidebarExpand: StateFlow<Boolean> = settingsRepository.sidebarExpand.etat(false)
    val guideTabEnabled: StateFlow<Boolean> = settingsRepository.guideTabEnabled.etat(true)
    /**
     * Backed by a repository function rather than a property flow.
     */
    val screensaverActive: StateFlow<Boolean> = settingsRepository.ecranVeilleActif().etat(true)

    /**
     * Setters return Unit at once; the stored value changes later, on IO, and the matching
     * StateFlow follows when the repository emits.
     */
    fun setDefaultLaunchPage(page: String) = enFond { settingsRepository.setDefaultLaunchPage(page) }
    fun setSidebarExpand(expand: Boolean) = enFond { settingsRepository.setSidebarExpand(expand) }
    fun toggleGuideTab(enabled: Boolean) = enFond { settingsRepository.setGuideTabEnabled(enabled) }
    fun setEcranVeilleActif(actif: Boolean) = enFond { settingsRepository.setEcranVeilleActif(actif) }

    //--- LECTEUR ---
    val bufferSizeMode: StateFlow<Int> = settingsRepository.bufferSizeMode.etat(0)
    val decoderModeLive: StateFlow<Int> = settingsRepository.decoderModeLive.etat(0)
    val decoderModeMovies: StateFlow<Int> = settingsRepository.decoderModeMovies.etat(0)
    val audioSoftwareDecoding: StateFlow<Boolean> = settingsRepository.audioSoftwareDecoding.etat(false)
    val seekStepSeconds: StateFlow<Int> = settingsRepository.seekStepSeconds.etat(10)
    /**
     * The literal exceeds Int.MAX_VALUE, so toInt keeps its 32 bits and yields -1.
     */
    val subtitleColor: StateFlow<Int> = settingsRepository.subtitleColor.etat(0xFFFFFFFF.toInt())
    val subtitleSizeSp: StateFlow<Int> = settingsRepository.subtitleSizeSp.etat(20)

    fun setBufferSizeMode(mode: Int) = enFond { settingsRepository.setBufferSizeMode(mode) }
    fun setDecoderModeLive(mode: Int) = enFond { settingsRepository.setDecoderModeLive(mode) }
    fun setDecoderModeMovies(mode: Int) = enFond { settingsRepository.setDecoderModeMovies(mode) }
    fun setAudioSoftwareDecoding(actif: Boolean) = enFond { settingsRepository.setAudioSoftwareDecoding(actif) }
    fun setSeekStepSeconds(secondes: Int) = enFond { settingsRepository.setSeekStepSeconds(secondes) }
    fun setSubtitleColor(couleur: Int) = enFond { settingsRepository.setSubtitleColor(couleur) }
    fun setSubtitleSizeSp(taille: Int) = enFond { settingsRepository.setSubtitleSizeSp(taille) }
    /**
     * Resets through the repository; the player flows above pick up the values it then emits.
     */
    fun resetPlayer() = enFond { settingsRepository.resetPlayerSettings() }

    //--- CONNEXIONS ---
    val traktUser: StateFlow<String?> = settingsRepository.traktUser.etat(null)
    val traktScrobble: StateFlow<Boolean> = settingsRepository.traktScrobble.etat(true)

    /** Code à saisir sur le site Trakt pendant la connexion ; null hors connexion. */
    private val _traktCode = MutableStateFlow<TraktDeviceCode?>(null)
    val traktCode: StateFlow<TraktDeviceCode?> = _traktCode.asStateFlow()
    /**
     * The current login job, kept so that a new start or cancelTraktConnect can stop it.
     */
    private var connexionTrakt: Job? = null

    fun startTraktConnect() {
        // A second start cancels the first, so only one code is shown and polled at a time.
        connexionTrakt?.cancel()
        connexionTrakt = viewModelScope.launch {
            // A failed request gives null, which skips polling and leaves the code cleared.
            val code = runCatching { traktRepository.requestDeviceCode() }.getOrNull()
            _traktCode.value = code
            // A polling error counts as false, so no sync follows; sync runs only after a token is
            // granted.
            if (code != null && runCatching { traktRepository.pollDeviceToken(code) }.getOrDefault(false)) {
                traktRepository.sync()
            }
            // Clears the code after success, refusal or error, but not after cancellation, which
            // skips this line.
            _traktCode.value = null
        }
    }

    fun cancelTraktConnect() {
        // Clearing here is needed because a cancelled login never reaches its own reset.
        connexionTrakt?.cancel()
        _traktCode.value = null
    }

    fun setTraktScrobble(actif: Boolean) = enFond { settingsRepository.setTraktScrobble(actif) }

    val osUser: StateFlow<String?> = subtitleRepository.user.etat(null)
    private val _osError = MutableStateFlow<String?>(null)
    val osError: StateFlow<String?> = _osError.asStateFlow()

    fun loginOpenSubtitles(username: String, password: String) = enFond {
        // login returns a Result; a failure with no message still sets an empty string, so a
        // non-null osError always means a failed login. A success leaves an older error in place
        // until clearOsError.
        subtitleRepository.login(username, password).onFailure { _osError.value = it.message.orEmpty() }
    }

    fun clearOsError() {
        _osError.value = null
    }

    /** [target] : "trakt" ou "opensubtitles". */
    fun disconnect(target: String) = enFond {
        // Any value other than "trakt" logs out of OpenSubtitles.
        if (target == "trakt") traktRepository.disconnect() else subtitleRepository.logout()
    }

    //--- RÉSEAU ---
    val dnsServer: StateFlow<String> = settingsRepository.dnsFournisseur.etat("System")

    fun setDnsServer(fournisseur: String) = enFond { settingsRepository.setDnsFournisseur(fournisseur) }

    private val _testConnexion = MutableStateFlow<TestConnexion>(TestConnexion.Inactif)
    val testConnexion: StateFlow<TestConnexion> = _testConnexion.asStateFlow()

    fun testerConnexion() {
        // Repeated taps during a running test are dropped.
        if (_testConnexion.value is TestConnexion.EnCours) return
        _testConnexion.value = TestConnexion.EnCours
        // The blocking DNS lookup and socket connect run on IO; the result replaces EnCours.
        viewModelScope.launch { _testConnexion.value = withContext(Dispatchers.IO) { tester() } }
    }

    // Résolution par le DNS choisi puis ouverture d'une connexion TCP vers le serveur de la playlist.
    private suspend fun tester(): TestConnexion {
        // A snapshot of the active profile at test time.
        val profil = sessionRepository.activeProfile.first()
        // The Xtream base URL wins over the M3U URL; no profile, no URL or an unparseable one ends
        // the test here. HttpUrl fills in the scheme's default port when the URL gives none, e.g.
        // 80 for http.
        val url = (profil?.identifiantsXtream()?.baseUrl ?: profil?.m3uUrl)?.toHttpUrlOrNull()
            ?: return TestConnexion.Injoignable(TestConnexion.Cause.AUCUNE_SOURCE)
        // The timer starts before the lookup, so the reported time includes resolution; e.g.
        // 120_000_000 ns elapsed gives 120 ms.
        val debut = System.nanoTime()
        return try {
            // Resolves through the chosen DNS provider and tries only the first address.
            val adresse = resolveurDns.lookup(url.host).first()
            // The socket is closed as soon as it connects; DELAI_TEST_MS bounds the connect only,
            // not the lookup.
            Socket().use { it.connect(InetSocketAddress(adresse, url.port), DELAI_TEST_MS) }
            TestConnexion.Joignable((System.nanoTime() - debut) / 1_000_000)
        } catch (e: UnknownHostException) {
            TestConnexion.Injoignable(TestConnexion.Cause.DNS)
        } catch (e: SocketTimeoutException) {
            TestConnexion.Injoignable(TestConnexion.Cause.DELAI)
        } catch (e: ConnectException) {
            TestConnexion.Injoignable(TestConnexion.Cause.REFUSE)
        } catch (e: IOException) {
            // Reached only for IOExceptions not matched above; the three specific types are
            // IOException subclasses, so their catches must stay first.
            TestConnexion.Injoignable(TestConnexion.Cause.AUTRE)
        }
    }

    //--- GUIDE TV ---
    private val _epgStatus = MutableStateFlow<EpgRepository.EpgStatus?>(null)
    val epgStatus: StateFlow<EpgRepository.EpgStatus?> = _epgStatus.asStateFlow()

    fun refreshEpg() = enFond {
        // The EPG refresh is forced and its failure swallowed; with no active profile nothing is
        // refreshed.
        sessionRepository.activeProfile.first()?.let { runCatching { epgRepository.refreshEpg(it, force = true) } }
        // The status is read in every case, so a failed refresh still updates the display.
        _epgStatus.value = epgRepository.getStatus()
    }

    //--- PLAYLISTS, ENREGISTREMENTS ---
    val session: StateFlow<SavedSession?> = sessionRepository.session.etat(null)

    private val _recordings = MutableStateFlow<List<RecordingRepository.RecordingFile>>(emptyList())
    val recordings: StateFlow<List<RecordingRepository.RecordingFile>> = _recordings.asStateFlow()

    /**
     * Reads the recording list on IO.
     */
    fun refreshRecordings() = enFond { _recordings.value = recordingRepository.getRecordings() }

    fun deleteRecording(file: RecordingRepository.RecordingFile) = enFond {
        // The list is reread after deleting rather than edited in place.
        recordingRepository.delete(file)
        _recordings.value = recordingRepository.getRecordings()
    }

    /** Téléchargements pour la lecture hors ligne. */
    val downloads: StateFlow<List<MyDownload>> = downloadRepository.getDownloads().etat(emptyList())

    //--- CACHE ET STOCKAGE ---
    private val _cacheInfo = MutableStateFlow<CacheInfo?>(null)
    val cacheInfo: StateFlow<CacheInfo?> = _cacheInfo.asStateFlow()

    fun refreshCacheInfo() = enFond {
        // Free and total space are those of the volume holding filesDir; the cache size comes from
        // walking cacheDir.
        val stockage = StatFs(context.filesDir.path)
        _cacheInfo.value = CacheInfo(taille(context.cacheDir), stockage.availableBytes, stockage.totalBytes)
    }

    /** Vide le cache de l'app (dont celui des images) ; playlists et profils restent. */
    fun clearCache() = enFond {
        // Deletes the contents but keeps cacheDir itself; a null listing counts as empty.
        context.cacheDir.listFiles().orEmpty().forEach { it.deleteRecursively() }
        // Launches another IO coroutine, started only after the deletions above have finished.
        refreshCacheInfo()
    }

    /**
     * A recursive sum of file lengths: a directory holding files of 100 and 50 bytes gives 150,
     * and a directory whose listing is null counts as 0.
     */
    private fun taille(f: File): Long = if (f.isFile) f.length() else f.listFiles().orEmpty().sumOf { taille(it) }

    //--- APPAREIL ET LICENCE ---
    val deviceInfo: StateFlow<DeviceInfo?> = deviceRepository.deviceInfo
    val licence: StateFlow<LicenseCheckResponse?> = deviceRepository.licence

    init {
        // These start independent IO coroutines, so the order in which they finish is not fixed.
        enFond { _epgStatus.value = epgRepository.getStatus() }
        refreshCacheInfo()
        // Le statut affiché est le dernier verdict du serveur, revérifié s'il date.
        enFond { runCatching { deviceRepository.checkLicenseIfStale() } }
    }

    // Disque et réseau hors du fil principal.
    private fun enFond(bloc: suspend () -> Unit) {
        // Each call launches a coroutine whose job is not kept, so only the end of viewModelScope
        // stops it.
        viewModelScope.launch(Dispatchers.IO) { bloc() }
    }

    private companion object {
        /**
         * Connect timeout for the connection test, in milliseconds.
         */
        const val DELAI_TEST_MS = 5_000
    }
}

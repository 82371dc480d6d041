package com.jalranor.powtv_mobile.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.download.DownloadRepository
import com.jalranor.powtv_mobile.data.download.MyDownload
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.TmdbRepository
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.data.trakt.TraktRepository
import com.jalranor.powtv_mobile.util.TacheExclusive
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Holds the state of the details screen for one playlist item, read from the "id" and "origin"
 * navigation arguments.
 */
@HiltViewModel
class DetailsViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val repository: PlaylistRepository,
    private val sessionRepository: SessionRepository,
    private val tmdbRepository: TmdbRepository,
    private val playbackRepository: PlaybackRepository,
    private val traktRepository: TraktRepository,
    val downloadRepository: DownloadRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    private companion object {
        const val TAG = "DetailsVM"
        // Année entre parenthèses dans un titre, ex. « Titre (1999) ».
        val ANNEE_ENTRE_PARENTHESES = Regex("\\(((?:19|20)\\d{2})\\)")
    }

    private var sessionBaseUrl: String? = null
    private var sessionPassword: String? = null
    private var sessionUsername: String? = null

    /**
     * Null when the "id" argument is missing or not a valid Int, for example "abc".
     */
    private val localId: Int? = savedStateHandle.get<String>("id")?.toIntOrNull()
    // Origine de navigation (« default » si absente).
    val origin: String = savedStateHandle.get<String>("origin") ?: "default"

    private val _item = MutableStateFlow<PlaylistItem?>(null)
    val item: StateFlow<PlaylistItem?> = _item.asStateFlow()

    private val _progress = MutableStateFlow(0f)
    val progress: StateFlow<Float> = _progress.asStateFlow()

    // Timecode de reprise mémorisé (null = rien).
    private val _resumeTime = MutableStateFlow<String?>(null)
    val resumeTime: StateFlow<String?> = _resumeTime.asStateFlow()

    // Reprise d'une SÉRIE : id local de l'ÉPISODE à reprendre.
    private val _resumeEpisodeId = MutableStateFlow<Int?>(null)
    val resumeEpisodeId: StateFlow<Int?> = _resumeEpisodeId.asStateFlow()

    private val _repriseConnue = MutableStateFlow(false)
    val repriseConnue: StateFlow<Boolean> = _repriseConnue.asStateFlow()

    private val _alternateSources = MutableStateFlow<List<PlaylistItem>>(emptyList())
    val alternateSources: StateFlow<List<PlaylistItem>> = _alternateSources.asStateFlow()

    private val _crossProfileAlternates = MutableStateFlow<List<CrossProfileAlternate>>(emptyList())
    val crossProfileAlternates: StateFlow<List<CrossProfileAlternate>> = _crossProfileAlternates.asStateFlow()

    // Métadonnées TMDB enrichies.
    private val _tmdbRating = MutableStateFlow<Double?>(null)
    val tmdbRating: StateFlow<Double?> = _tmdbRating.asStateFlow()
    private val _tmdbGenres = MutableStateFlow<List<String>>(emptyList())
    val tmdbGenres: StateFlow<List<String>> = _tmdbGenres.asStateFlow()
    private val _tmdbOverview = MutableStateFlow<String?>(null)
    val tmdbOverview: StateFlow<String?> = _tmdbOverview.asStateFlow()
    private val _tmdbDureeMin = MutableStateFlow<Int?>(null)
    val tmdbDureeMin: StateFlow<Int?> = _tmdbDureeMin.asStateFlow()
    /** Backdrop horizontal TMDB. */
    private val _tmdbBackdropUrl = MutableStateFlow<String?>(null)
    val tmdbBackdropUrl: StateFlow<String?> = _tmdbBackdropUrl.asStateFlow()
    private val _tmdbPosterUrl = MutableStateFlow<String?>(null)
    val tmdbPosterUrl: StateFlow<String?> = _tmdbPosterUrl.asStateFlow()
    /** Logo TMDB de la bannière. */
    private val _tmdbLogoUrl = MutableStateFlow<String?>(null)
    val tmdbLogoUrl: StateFlow<String?> = _tmdbLogoUrl.asStateFlow()
    private val _tmdbCast = MutableStateFlow<List<PersonUi>>(emptyList())
    val tmdbCast: StateFlow<List<PersonUi>> = _tmdbCast.asStateFlow()
    private val _tmdbSimilar = MutableStateFlow<List<SimilarUi>>(emptyList())
    val tmdbSimilar: StateFlow<List<SimilarUi>> = _tmdbSimilar.asStateFlow()

    // Bande-annonce YouTube (clé).
    private val _tmdbTrailerKey = MutableStateFlow<String?>(null)
    val tmdbTrailerKey: StateFlow<String?> = _tmdbTrailerKey.asStateFlow()

    // Enrichissement TMDB en cours.
    private val _tmdbLoading = MutableStateFlow(false)
    val tmdbLoading: StateFlow<Boolean> = _tmdbLoading.asStateFlow()

    // Motif d'échec TMDB. null = rien à signaler.
    private val _tmdbError = MutableStateFlow<String?>(null)
    val tmdbError: StateFlow<String?> = _tmdbError.asStateFlow()
    private val _tmdbTvId = MutableStateFlow<Int?>(null)
    val tmdbTvId: StateFlow<Int?> = _tmdbTvId.asStateFlow()

    // État du téléchargement de la vidéo en cours.
    val currentDownload: StateFlow<MyDownload?> = downloadRepository.getDownloads()
        .map { list ->
            list.find { it.videoId == _item.value?.id }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // Sélecteur de saison (séries). `selectedSeason` pilote la liste d'épisodes
    // courante (`episodes`).
    private val _seasons = MutableStateFlow<List<Int>>(emptyList())
    val seasons: StateFlow<List<Int>> = _seasons.asStateFlow()
    private val _selectedSeason = MutableStateFlow<Int?>(null)
    val selectedSeason: StateFlow<Int?> = _selectedSeason.asStateFlow()
    private val _episodes = MutableStateFlow<List<EpisodeUi>>(emptyList())
    val episodes: StateFlow<List<EpisodeUi>> = _episodes.asStateFlow()

    // Tous les épisodes de la série (toutes saisons).
    private val _allEpisodes = MutableStateFlow<List<EpisodeUi>>(emptyList())
    /** Épisodes déjà visionnés et nombre total, sur toutes les saisons de la série. */
    val episodesWatchedSummary: StateFlow<Pair<Int, Int>> = _allEpisodes.map { all ->
        all.count { it.emr > 0L || it.watched } to all.size
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0 to 0)

    private val _isOffline = MutableStateFlow(false)
    val isOffline: StateFlow<Boolean> = _isOffline.asStateFlow()
    private val _introuvable = MutableStateFlow(false)
    val introuvable: StateFlow<Boolean> = _introuvable.asStateFlow()

    // Chargement de la source : exclusif, une nouvelle requête remplace la précédente.
    private val chargementSource = TacheExclusive(viewModelScope)

    /**
     * Property initializers and init blocks run in declaration order. Work started here that runs
     * immediately cannot yet use the Trakt flows, MAX_CANDIDATS or _downloadStatus, which are
     * declared further down.
     */
    init {
        // Uses 0 when the route has no numeric id. This runs alongside the first load, so the
        // backdrop may arrive before or after the item itself.
        viewModelScope.launch { _tmdbBackdropUrl.value = tmdbRepository.getPrefetchedBackdrop(localId ?: 0) }
        // Goes through the exclusive task so that a later selectSource call replaces this first
        // load rather than running alongside it.
        chargementSource.lancer { loadMedia() }
    }

    // ── Trakt : marques « vu » / watchlist ──────────────────
    private val traktConnected = traktRepository.isConnectedFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /**
     * Recomputed whenever the item or the watched set changes. After the last subscriber leaves,
     * the upstream is kept alive for 5 seconds and then stopped.
     */
    private val traktWatched = combine(
        _item,
        traktRepository.getWatchedTmdbs(),
    ) { item, watched ->
        val tmdbId = item?.tmdbId
        // An item without a TMDB id never counts as watched, whatever the watched set holds.
        tmdbId != null && tmdbId in watched
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    private val traktInWatchlist = combine(
        _item,
        traktRepository.getWatchlistTmdbs(),
    ) { item, watchlist ->
        val tmdbId = item?.tmdbId
        // An item without a TMDB id is never reported as in the watchlist.
        tmdbId != null && tmdbId in watchlist
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /**
     * Trakt sync starts only after the Trakt flows above exist. Moving this block above them would
     * launch the sync before they are initialized.
     */
    init {
        viewModelScope.launch { traktRepository.sync() }
    }

    /**
     * This is a plain val declared after the first init block. Kotlin runs initializers in source
     * order, so any read during construction before this line would see 0, not 40.
     */
    private val MAX_CANDIDATS = 40

    private val _downloadStatus = MutableStateFlow<Boolean?>(null)
    val downloadStatus: StateFlow<Boolean?> = _downloadStatus.asStateFlow()

    /**
     * The parameter shadows the route's localId, so the chosen source is loaded instead of the one
     * the screen opened with.
     */
    fun selectSource(localId: Int) {
        chargementSource.lancer { loadMedia(localId) }
    }
}

/*
 * Drives the details screen for one playlist entry, movie or series. Loading starts from the id in
 * the saved state and runs in a fixed order: fetch the item, resolve Xtream credentials from the
 * item's own profile, read the resume point, load series extras, refresh alternate sources, then
 * enrich from TMDB with metadata, cast, trailer and suggestions. Each result is published through
 * a private or internal MutableStateFlow and read by the screen as a StateFlow. User actions
 * (watched marks, Trakt watchlist, favorite, season choice, download) write to their repository
 * and then patch those flows locally. Episode and download URLs are built from the credential
 * fields set during loading.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.download.DownloadRepository
import com.jalranor.powtv_mobile.data.download.MyDownload
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.model.TmdbCastMember
import com.jalranor.powtv_mobile.data.model.TmdbMovie
import com.jalranor.powtv_mobile.data.model.TmdbResultDto
import com.jalranor.powtv_mobile.data.model.TmdbTv
import com.jalranor.powtv_mobile.data.model.TmdbVideo
import com.jalranor.powtv_mobile.data.network.ServeurDeBase
import com.jalranor.powtv_mobile.data.playback.PlaybackProgress
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.TmdbRepository
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.data.trakt.TraktRepository
import com.jalranor.powtv_mobile.util.AdultCategories
import com.jalranor.powtv_mobile.util.TacheExclusive
import com.jalranor.powtv_mobile.util.TitleCleaner
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hilt builds it. The SavedStateHandle carries the navigation arguments "id" (a string parsed to
 * Int) and "origin", and each repository is read by one or more of the load steps or user actions
 * below.
 */
@HiltViewModel
class DetailsViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    internal val repository: PlaylistRepository,
    private val sessionRepository: SessionRepository,
    private val tmdbRepository: TmdbRepository,
    internal val playbackRepository: PlaybackRepository,
    private val traktRepository: TraktRepository,
    val downloadRepository: DownloadRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    private companion object {
        const val TAG = "DetailsVM"
        // Vignettes « Dans la même veine » au plus.
        const val LIMITE_SUGGESTIONS = 20
        // Année entre parenthèses dans un titre, ex. « Titre (1999) ».
        val ANNEE_ENTRE_PARENTHESES = Regex("\\(((?:19|20)\\d{2})\\)")
    }

    /**
     * Credentials of the playlist the displayed item belongs to, rewritten by
     * appliquerIdentifiants on every load. Xtream extras, buildEpisodeUrl and episode downloads
     * need all three non-null and quietly do nothing otherwise.
     */
    private var sessionBaseUrl: String? = null
    private var sessionPassword: String? = null
    private var sessionUsername: String? = null

    /**
     * Null when the "id" argument is absent or not a number; loadMedia then flags the item as not
     * found, and the backdrop prefetch falls back to 0. It keeps the opened id even after
     * selectSource loads another entry, so suggestionPermise can exclude both.
     */
    private val localId: Int? = savedStateHandle.get<String>("id")?.toIntOrNull()
    // Origine de navigation (« default » si absente).
    val origin: String = savedStateHandle.get<String>("origin") ?: "default"

    /**
     * Null until loadMedia finds an item. It is replaced by copies rather than mutated (tmdbId
     * found by chargerTmdb, flipped isFavorite), so every flow combined with it recomputes.
     */
    internal val _item = MutableStateFlow<PlaylistItem?>(null)
    val item: StateFlow<PlaylistItem?> = _item.asStateFlow()

    /**
     * flatMapLatest drops the previous item's subscription when the item changes. Only whole-title
     * entries (episodeId == null) count. Example: position 30000 ms of 120000 ms gives 0.25; a
     * duration of 0 gives 0f; no entry gives null. Collection stops 5 s after the last subscriber
     * leaves.
     */
    val progress: StateFlow<Float?> = _item
        .flatMapLatest { current ->
            if (current == null) flowOf(null)
            else playbackRepository.recents.map { recents ->
                recents.find { it.localId == current.localId && it.episodeId == null }?.let { p ->
                    if (p.durationMs > 0) (p.positionMs.toFloat() / p.durationMs).coerceIn(0f, 1f) else 0f
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // Timecode de reprise mémorisé (null = rien).
    private val _resumeTime = MutableStateFlow<String?>(null)
    /**
     * Text such as "1:35" or "1:02:05" built by lireReprise; null when there is no resume point or
     * its position is 0.
     */
    val resumeTime: StateFlow<String?> = _resumeTime.asStateFlow()

    // Reprise d'une SÉRIE : id local de l'ÉPISODE à reprendre.
    internal val _resumeEpisodeId = MutableStateFlow<Int?>(null)
    val resumeEpisodeId: StateFlow<Int?> = _resumeEpisodeId.asStateFlow()

    /**
     * lireReprise sets it to true once recents have been read, so the screen can tell a null
     * resume meaning none from one not read yet.
     */
    private val _repriseConnue = MutableStateFlow(false)
    val repriseConnue: StateFlow<Boolean> = _repriseConnue.asStateFlow()

    internal val _alternateSources = MutableStateFlow<List<PlaylistItem>>(emptyList())
    val alternateSources: StateFlow<List<PlaylistItem>> = _alternateSources.asStateFlow()

    /**
     * Filled by refreshCrossProfileAlternates, each entry pairing an item from any profile with
     * that profile's name.
     */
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
    /**
     * Set only when the item had no TMDB id, so a search ran, and tmdbNeeds asked for full
     * details.
     */
    private val _tmdbPosterUrl = MutableStateFlow<String?>(null)
    val tmdbPosterUrl: StateFlow<String?> = _tmdbPosterUrl.asStateFlow()
    /** Logo TMDB de la bannière. */
    private val _tmdbLogoUrl = MutableStateFlow<String?>(null)
    val tmdbLogoUrl: StateFlow<String?> = _tmdbLogoUrl.asStateFlow()
    /**
     * Built with toPersonUi, which drops members without a name.
     */
    private val _tmdbCast = MutableStateFlow<List<PersonUi>>(emptyList())
    val tmdbCast: StateFlow<List<PersonUi>> = _tmdbCast.asStateFlow()
    /**
     * At most LIMITE_SUGGESTIONS cards, each resolved to an entry of the local playlist.
     */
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
    /**
     * Set by chargerTmdb for series only; selectSeason needs it before asking TMDB to complete a
     * season.
     */
    private val _tmdbTvId = MutableStateFlow<Int?>(null)
    val tmdbTvId: StateFlow<Int?> = _tmdbTvId.asStateFlow()

    // État du téléchargement de la vidéo en cours.
    val currentDownload: StateFlow<MyDownload?> = combine(_item, downloadRepository.getDownloads()) { current, list ->
            list.find { it.videoId == current?.id }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // Sélecteur de saison (séries). `selectedSeason` pilote la liste d'épisodes
    // courante (`episodes`).
    internal val _seasons = MutableStateFlow<List<Int>>(emptyList())
    val seasons: StateFlow<List<Int>> = _seasons.asStateFlow()
    /**
     * Starts at season 1 until selectSeason is called.
     */
    private val _selectedSeason = MutableStateFlow(1)
    val selectedSeason: StateFlow<Int> = _selectedSeason.asStateFlow()
    private val _episodes = MutableStateFlow<List<EpisodeUi>>(emptyList())
    val episodes: StateFlow<List<EpisodeUi>> = _episodes.asStateFlow()

    // Tous les épisodes de la série (toutes saisons).
    internal val _allEpisodes = MutableStateFlow<List<EpisodeUi>>(emptyList())
    /** Épisodes déjà visionnés et nombre total, sur toutes les saisons de la série. */
    val episodesWatchedSummary: StateFlow<Pair<Int, Int>> = _allEpisodes.map { all ->
        all.count { it.watched } to all.size
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0 to 0)

    private val _isOffline = MutableStateFlow(false)
    val isOffline: StateFlow<Boolean> = _isOffline.asStateFlow()
    /**
     * Set at the start of every loadMedia: true when the id is missing or the repository returns
     * no item for it.
     */
    private val _introuvable = MutableStateFlow(false)
    val introuvable: StateFlow<Boolean> = _introuvable.asStateFlow()

    // Chargement de la source : exclusif, une nouvelle requête remplace la précédente.
    private val chargementSource = TacheExclusive(viewModelScope)

    /**
     * The backdrop prefetch runs in its own coroutine next to the exclusive load, so a prefetched
     * image can show before the item is fetched.
     */
    init {
        viewModelScope.launch { _tmdbBackdropUrl.value = tmdbRepository.getPrefetchedBackdrop(localId ?: 0) }
        chargementSource.lancer { loadMedia() }
    }

    // ── Trakt : marques « vu » / watchlist ──────────────────
    val traktConnected = traktRepository.isConnectedFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /**
     * True only when the item has a tmdbId present in the synced watched set. It follows the
     * repository flow, so toggleTraktWatched changes it only once the repository's set updates.
     */
    val traktWatched = combine(
        _item,
        traktRepository.getWatchedTmdbs(),
    ) { item, watched ->
        val tmdbId = item?.tmdbId
        tmdbId != null && tmdbId in watched
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /**
     * Same rule as traktWatched, checked against the synced watchlist set.
     */
    val traktInWatchlist = combine(
        _item,
        traktRepository.getWatchlistTmdbs(),
    ) { item, watchlist ->
        val tmdbId = item?.tmdbId
        tmdbId != null && tmdbId in watchlist
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /**
     * One Trakt sync per ViewModel instance, independent of item loading.
     */
    init {
        viewModelScope.launch { traktRepository.sync() }
    }

    /**
     * Caps the playlist lookups made by each suggestion build, whatever the limit on cards.
     */
    private val MAX_CANDIDATS = 40

    /**
     * null means no download attempted since the last reset; otherwise it holds the Boolean
     * returned by downloadRepository.download.
     */
    private val _downloadStatus = MutableStateFlow<Boolean?>(null)
    val downloadStatus: StateFlow<Boolean?> = _downloadStatus.asStateFlow()

    /**
     * Loads another entry, such as an alternate source, through the same exclusive task, so it
     * takes the place of any load still running.
     */
    fun selectSource(localId: Int) {
        chargementSource.lancer { loadMedia(localId) }
    }

    /** Charge la fiche : identifiants de sa playlist, reprise, détails Xtream, autres sources et TMDB. */
    private suspend fun loadMedia(localId: Int? = this.localId) {
        // Steps run in order because each needs the previous one: credentials must exist before
        // Xtream extras are fetched, and TMDB runs last on the freshest item. A null localId skips
        // the lookup and ends as not found.
        val item = localId?.let { repository.getItemsByIds(listOf(it)).firstOrNull() }
        _introuvable.value = item == null
        // On a miss the method returns before assigning, so any previously shown item stays in
        // _item while introuvable turns true.
        _item.value = item ?: return
        appliquerIdentifiants(item)
        lireReprise(item)
        val baseUrl = sessionBaseUrl
        val username = sessionUsername
        val password = sessionPassword
        if (baseUrl != null && username != null && password != null) {
            // formatUrl adds a missing trailing slash to the base before player_api.php is
            // appended, so the path is never glued to the host part.
            loadXtreamExtras("${formatUrl(baseUrl)}player_api.php", username, password, item)
        }
        // Reads _item again because earlier steps may have replaced it with a copy, falling back
        // to the loaded item.
        refreshAlternatesDetails(_item.value ?: item)
        chargerTmdb(_item.value ?: item)
    }

    /** Reprise mémorisée : position du film, ou dernier épisode commencé d'une série. */
    private suspend fun lireReprise(item: PlaylistItem) {
        // Series resume from an episode entry, movies from the whole-title entry. Watched entries
        // are ignored, and the most recently updated remaining one wins.
        val serie = item.streamType == StreamType.SERIES
        val reprise = playbackRepository.recents.first()
            .filter { it.localId == item.localId && !it.watched && (it.episodeId != null) == serie }
            .maxByOrNull { it.updatedAtMs }
        _resumeEpisodeId.value = reprise?.episodeId
        // Example: 3725000 ms is 3725 s, shown as "1:02:05"; 95000 ms is shown as "1:35"; a
        // position of 0 leaves no timecode.
        _resumeTime.value = reprise?.positionMs?.takeIf { it > 0 }?.let { ms ->
            val s = ms / 1000
            if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
        }
        _repriseConnue.value = true
    }

    /** Note, synopsis, durée, casting, suggestions, bande-annonce, logo et images TMDB de la fiche. */
    private suspend fun chargerTmdb(item: PlaylistItem) {
        // Only movies and series are enriched; other stream types return before the loading flag
        // is set.
        val serie = item.streamType == StreamType.SERIES
        if (!serie && item.streamType != StreamType.MOVIE) return
        val besoins = tmdbNeeds(item)
        _tmdbLoading.value = true
        try {
            val titre = cleanDisplayTitle(item.name)
            val trouve: TmdbResultDto? = when {
                // A known tmdbId skips the search, which also means no poster or backdrop comes
                // from it. Search failures store their message and return, but
                // CancellationException is rethrown so a replaced load still stops.
                item.tmdbId != null -> null
                serie -> runCatching { tmdbRepository.findTv(titre, anneeFiche(item)) }
                    .getOrElse { if (it is CancellationException) throw it; _tmdbError.value = it.message; return }
                else -> runCatching { tmdbRepository.findMovie(titre, anneeFiche(item)) }
                    .getOrElse { if (it is CancellationException) throw it; _tmdbError.value = it.message; return }
            }
            val tmdbId = item.tmdbId ?: trouve?.id
            if (tmdbId == null) {
                _tmdbError.value = "Aucune fiche TMDB pour « $titre »"
                return
            }
            // The found id is written back only if the same entry is still displayed, so a load
            // started by selectSource in the meantime keeps its own item.
            if (item.tmdbId == null && _item.value?.localId == item.localId) _item.value = _item.value?.copy(tmdbId = tmdbId)
            val (affiche, fond) = when (trouve) {
                is TmdbMovie -> trouve.posterPath to trouve.backdropPath
                is TmdbTv -> trouve.posterPath to trouve.backdropPath
                else -> null to null
            }
            if (besoins.fullDetails) {
                affiche?.let { _tmdbPosterUrl.value = ServeurDeBase.adresse("https://image.tmdb.org/t/p/w500$it") }
                fond?.let { _tmdbBackdropUrl.value = ServeurDeBase.adresse("https://image.tmdb.org/t/p/w1280$it") }
            }
            if (serie) {
                _tmdbTvId.value = tmdbId
                // La saison affichée est complétée par TMDB maintenant que la série est connue.
                if (_seasons.value.isNotEmpty()) selectSeason(_selectedSeason.value)
                // A failed bundle stores its message and returns; rating, cast, overview, logo and
                // suggestions keep their previous values.
                val b = tmdbRepository.getTvLightBundle(tmdbId).getOrElse { _tmdbError.value = it.message; return }
                appliquerTmdb(b.rating, b.cast, b.videos, b.overview, b.dureeMin, besoins)
                _tmdbLogoUrl.value = tmdbRepository.getTvLogoUrl(tmdbId)
                // tmdbNeeds always sets ratingCastSimilar, so suggestions are rebuilt on every run
                // that gets this far.
                if (besoins.ratingCastSimilar) _tmdbSimilar.value = buildSimilarMatchesTv(tmdbId, b.similar, LIMITE_SUGGESTIONS)
            } else {
                val b = tmdbRepository.getMovieLightBundle(tmdbId).getOrElse { _tmdbError.value = it.message; return }
                appliquerTmdb(b.rating, b.cast, b.videos, b.overview, b.dureeMin, besoins)
                _tmdbLogoUrl.value = tmdbRepository.getMovieLogoUrl(tmdbId)
                if (besoins.ratingCastSimilar) _tmdbSimilar.value = buildSimilarMatchesMovies(tmdbId, b.similar, LIMITE_SUGGESTIONS)
            }
            _tmdbError.value = null
        } finally {
            _tmdbLoading.value = false
        }
    }

    /**
     * Rating and cast follow ratingCastSimilar and the overview follows fullDetails, while the
     * trailer key and runtime are always overwritten, with null when TMDB has none.
     */
    private fun appliquerTmdb(note: Double?, cast: List<TmdbCastMember>, videos: List<TmdbVideo>, synopsis: String?, dureeMin: Int?, besoins: TmdbNeeds) {
        if (besoins.ratingCastSimilar) {
            _tmdbRating.value = note
            _tmdbCast.value = cast.mapNotNull { it.toPersonUi() }
        }
        if (besoins.fullDetails) _tmdbOverview.value = synopsis
        _tmdbTrailerKey.value = choisirBandeAnnonce(videos)
        _tmdbDureeMin.value = dureeMin
    }

    /**
     * An empty profileId, or the active profile's own id, uses the active profile; otherwise the
     * profile is looked up by id, and an unknown id leaves all three credential fields null.
     */
    private suspend fun appliquerIdentifiants(item: PlaylistItem) {
        // Le profil actif au moment d'ouvrir la fiche peut différer de celui d'origine
        // (l'utilisateur peut avoir switché de profil Powtv entre-temps). Les identifiants
        // doivent correspondre à la playlist de l'item, pas à la session courante.
        val profils = sessionRepository.activeProfile.first()
        val profil = if (item.profileId.isNotEmpty() && item.profileId != profils?.id) {
            sessionRepository.profiles.first().find { it.id == item.profileId }
        } else profils
        val identifiants = profil?.identifiantsXtream()
        sessionBaseUrl = identifiants?.baseUrl
        sessionUsername = identifiants?.username
        sessionPassword = identifiants?.password
        // Only series log this, since their episodes come from the Xtream API.
        if (item.streamType == StreamType.SERIES && identifiants == null) {
            android.util.Log.w("DetailsVM", "série « ${item.name} » : aucune API Xtream pour sa playlist, pas d'épisodes à charger")
        }
    }

    /**
     * An episode is watched when its local entry says so or the Trakt cache lists (season,
     * episodeNum) for the show. Progress is then 1, else position over duration, e.g. 600000 of
     * 2400000 ms gives 0.25, else 0. Rows that do not change are returned as the same objects.
     */
    internal fun mergeWatchedProgress(eps: List<EpisodeUi>, local: List<PlaybackProgress>): List<EpisodeUi> {
        if (eps.isEmpty()) return eps
        // When several entries share an episodeId, associateBy keeps the last one.
        val byId = local.filter { it.episodeId != null }.associateBy { it.episodeId!! }
        // Empty when the item has no tmdbId or Trakt has nothing cached for the show, leaving only
        // local progress.
        val cache = _item.value?.tmdbId?.let { traktRepository.watchedEpisodesByShow.value[it] }.orEmpty()
        return eps.map { ep ->
            val p = byId[ep.id]
            val watched = (p?.watched == true) || (ep.episodeNum?.let { cache.contains(TraktRepository.EpisodeKey(ep.season, it)) } ?: false)
            val progress = when {
                watched -> 1f
                p != null && p.durationMs > 0 ->
                    (p.positionMs.toFloat() / p.durationMs).coerceIn(0f, 1f)
                else -> 0f
            }
            val emr = p?.positionMs ?: 0L
            if (ep.watched != watched || ep.progress != progress || ep.emr != emr) {
                ep.copy(watched = watched, progress = progress, emr = emr)
            } else ep
        }
    }

    /** Marque/démarque un épisode comme vu depuis la fiche. */
    fun toggleEpisodeWatched(ep: EpisodeUi) {
        // The target state is captured before launching. The repository write comes first, then
        // both episode lists are patched with progress 1 or 0, so unmarking also clears the shown
        // progress.
        val serie = _item.value ?: return
        val nouvellevaleur = !ep.watched
        viewModelScope.launch {
            playbackRepository.setWatched(
                localId = serie.localId,
                episodeId = ep.id,
                watched = nouvellevaleur,
                seriesId = serie.id,
            )
            _episodes.value = _episodes.value.map {
                if (it.id == ep.id) it.copy(
                    watched = nouvellevaleur,
                    progress = if (nouvellevaleur) 1f else 0f
                ) else it
            }
            _allEpisodes.value = _allEpisodes.value.map {
                if (it.id == ep.id) it.copy(
                    watched = nouvellevaleur,
                    progress = if (nouvellevaleur) 1f else 0f
                ) else it
            }
            // Synchronise si la série a un tmdbId
            if (serie.tmdbId != null && traktRepository.isConfigured()) {
                // Trakt is told only when the show has a tmdbId and Trakt is configured; a missing
                // episode number is sent as 0.
                if (nouvellevaleur)
                    traktRepository.markEpisodeWatched(serie.tmdbId, ep.season, ep.episodeNum ?: 0)
                else
                    traktRepository.unmarkEpisodeWatched(serie.tmdbId, ep.season, ep.episodeNum ?: 0)
            }
        }
    }

    fun isTraktConfigured(): Boolean = traktRepository.isConfigured()


    /**
     * The current state is read synchronously from the repository before launching, and anything
     * that is not MOVIE is sent as a show. The traktWatched flow changes only once the
     * repository's set changes.
     */
    fun toggleTraktWatched() {
        val item = _item.value ?: return
        val tmdbId = item.tmdbId ?: return
        val isMovie = item.streamType == StreamType.MOVIE
        val isCurrentlyWatched = traktRepository.watchedTmdbs.value.contains(tmdbId)
        viewModelScope.launch {
            if (isCurrentlyWatched) traktRepository.unmarkWatched(tmdbId, isMovie)
            else traktRepository.markWatched(tmdbId, isMovie)
        }
    }

    /**
     * Same pattern as toggleTraktWatched, applied to the watchlist set.
     */
    fun toggleTraktWatchlist() {
        val item = _item.value ?: return
        val tmdbId = item.tmdbId ?: return
        val isMovie = item.streamType == StreamType.MOVIE
        val isCurrentlyInWatchlist = traktRepository.watchlistTmdbs.value.contains(tmdbId)
        viewModelScope.launch {
            if (isCurrentlyInWatchlist) traktRepository.removeFromWatchlist(tmdbId, isMovie)
            else traktRepository.addToWatchlist(tmdbId, isMovie)
        }
    }

    /**
     * Two phases: the season is filtered from _allEpisodes at once, then, when a TMDB series id is
     * known, a coroutine replaces the list with the TMDB-completed one unless another season was
     * chosen meanwhile.
     */
    fun selectSeason(season: Int) {
        _selectedSeason.value = season
        // Filtre d'abord depuis le cache local (instantané)
        _episodes.value = _allEpisodes.value.filter { it.season == season }
        // Puis enrichit la saison via TMDB si connu
        val tvId = _tmdbTvId.value ?: return
        viewModelScope.launch {
            enrichirSaison(tvId, season, _allEpisodes)?.let {
                // Une autre saison choisie entre-temps garde sa liste.
                if (_selectedSeason.value == season) _episodes.value = it
            }
        }
    }

    /** Épisodes de la saison complétés par TMDB (titre, vignette) ; null si TMDB ne répond pas. */
    private suspend fun enrichirSaison(tvId: Int, season: Int, tous: StateFlow<List<EpisodeUi>>): List<EpisodeUi>? {
        // A failed call or a season without episodes returns null, and selectSeason then keeps the
        // local list. The local list is read after the network call, so the latest episodes are
        // the ones completed.
        val tmdb = tmdbRepository.getTvSeasonDetails(tvId, season).getOrNull()?.episodes ?: return null
        val parNumero = tmdb.associateBy { it.episodeNumber }
        return tous.value.filter { it.season == season }.map { ep ->
            val t = ep.episodeNum?.let { parNumero[it] } ?: return@map ep
            ep.copy(
                title = t.name?.takeIf { it.isNotBlank() } ?: ep.title,
                imageUrl = ep.imageUrl ?: t.stillPath?.let { ServeurDeBase.adresse("https://image.tmdb.org/t/p/w300$it") },
            )
        }
    }

    /**
     * Flips the flag on the copy captured when the coroutine started, once the repository call
     * returns.
     */
    fun toggleFavorite() {
        viewModelScope.launch {
            val item = _item.value ?: return@launch
            repository.toggleFavorite(item)
            _item.value = item.copy(isFavorite = !item.isFavorite)
        }
    }

    /**
     * Null when any credential is missing. The URL has the form
     * base/series/username/password/episodeId.extension, with mp4 when the episode gives no
     * extension.
     */
    fun buildEpisodeUrl(episode: EpisodeUi): String? {
        val baseUrl = sessionBaseUrl ?: return null
        val username = sessionUsername ?: return null
        val password = sessionPassword ?: return null
        val ext = episode.containerExtension ?: "mp4"
        return "${formatUrl(baseUrl)}series/$username/$password/${episode.id}.$ext"
    }

    /**
     * Adds a trailing slash only when it is missing, so paths can be appended without doubling it.
     */
    private fun formatUrl(url: String): String = if (url.endsWith("/")) url else "$url/"

    /**
     * Full details are wanted when the provider left the plot blank or gave neither backdrop nor
     * logo; rating, cast and suggestions are always wanted. Example: a plot plus a backdrop gives
     * fullDetails false, so the TMDB overview, poster and backdrop are not applied.
     */
    private fun tmdbNeeds(item: PlaylistItem): TmdbNeeds {
        val plotManquant = item.plot.isNullOrBlank()
        val imageManquante = item.backdropUrl.isNullOrBlank() && item.logoUrl.isNullOrBlank()
        return TmdbNeeds(plotManquant || imageManquante, true)
    }

    /**
     * Keeps entries without a tmdbId and those matching the target; a null target keeps the whole
     * list.
     */
    internal fun coherentByTmdb(list: List<PlaylistItem>, targetTmdb: Int?): List<PlaylistItem> {
        if (targetTmdb == null) return list
        return list.filter { it.tmdbId == null || it.tmdbId == targetTmdb }
    }

    /**
     * The year comes from releaseDate, else from the name. Entries with no readable year are kept;
     * with a target of 2010, 2009 and 2011 pass and 2012 is dropped.
     */
    internal fun coherentByYear(list: List<PlaylistItem>, targetYear: Int?): List<PlaylistItem> {
        if (targetYear == null) return list
        return list.filter {
            val year = extractYear(it.releaseDate ?: it.name)
            year == null || kotlin.math.abs(year - targetYear) <= 1
        }
    }

    private suspend fun refreshAlternates(current: PlaylistItem): Unit = withContext(Dispatchers.IO) {
        refreshAlternates(current, listOf(current.name))
    }

    /**
     * Cherche les sources de remplacement pour l'item donné.
     * - Matching par tmdbId depuis la DB
     * - Si tmdbId absent, résout via TMDB search
     * - Filtre cohérence par année (±1 an)
     */
    private suspend fun refreshAlternates(current: PlaylistItem, titleCandidates: List<String>, resolvedTmdbId: Int? = null) = withContext(Dispatchers.IO) {
        if (resolvedTmdbId != null && resolvedTmdbId != current.tmdbId) {
            refreshCrossProfileAlternates(current, titleCandidates, extractYear(current.releaseDate ?: current.name), resolvedTmdbId)
            return@withContext
        }

        val tmdbId = current.tmdbId

        val raw = if (tmdbId != null) {
            repository.findAllByTmdbId(tmdbId, current.streamType).filter { it.id != current.id }
        } else {
            val isMovie = current.streamType == StreamType.MOVIE
            val candidates = buildTitleCandidates(titleCandidates)
            var found: TmdbResultDto? = null
            for (q in candidates) {
                if (q.isBlank()) continue
                found = if (isMovie) tmdbRepository.searchMovie(q)?.firstOrNull()
                        else tmdbRepository.searchTv(q)?.firstOrNull()
                if (found != null) break
            }
            // With no TMDB match, _crossProfileAlternates keeps its previous value.
            val r = found ?: return@withContext
            repository.findAllByTmdbId(r.id, current.streamType).filter { it.id != current.id }
        }

        val year = extractYear(current.releaseDate ?: current.name)
        _crossProfileAlternates.value = coherentByYear(raw, year).distinctBy { it.id }.map { alt ->
            val name = alt.profileId.takeIf { it.isNotEmpty() }
                ?.let { profileId -> sessionRepository.profiles.first().find { it.id == profileId }?.name }
            CrossProfileAlternate(alt, name.orEmpty(), alt.profileId)
        }
    }

    /**
     * Cherche les alternatives sur l'ensemble des profils et playlists, par `tmdbId`
     * et variantes de titre, puis filtre par `year`.
     */
    internal suspend fun refreshCrossProfileAlternates(
        current: PlaylistItem,
        titleCandidates: List<String>,
        year: Int?,
        resolvedTmdbId: Int? = null,
    ) = withContext(Dispatchers.IO) {
        // A resolved id passed by the caller overrides the item's own, which may be null.
        // findAlternatives then receives both the id and the title variants, with the current
        // entry's id as excludeId.
        val tmdbId = resolvedTmdbId ?: current.tmdbId

        val morphicNameVariants = buildTitleCandidates(titleCandidates)

        Log.d(
            "DetailsVM", "refreshCrossProfile tmdbId=$tmdbId year=$year candidatesNames=$morphicNameVariants"
        )

        val raw = repository.findAlternatives(
            tmdbId = tmdbId,
            name = morphicNameVariants,
            streamType = current.streamType,
            excludeId = current.id
        )

        // After the one-year filter and a dedupe by id, each alternate gets its profile name,
        // empty when the profileId is empty or matches no stored profile.
        _crossProfileAlternates.value = coherentByYear(raw, year)
            .distinctBy { it.id }
            .map { alt ->
                val name = alt.profileId.takeIf { it.isNotEmpty() }
                    ?.let { profileId ->
                        sessionRepository.profiles.first()
                            .find { it.id == profileId }?.name
                    }
                CrossProfileAlternate(alt, name.orEmpty(), alt.profileId)
            }
    }

    /** Titres à essayer : bruts, nettoyés, puis sans l'année entre parenthèses ; sans doublon. */
    private fun buildTitleCandidates(titres: List<String>): List<String> =
        titres.flatMap { listOf(it, cleanDisplayTitle(it), cleanDisplayTitle(it).replace(ANNEE_ENTRE_PARENTHESES, "").trim()) }
            .filter { it.isNotBlank() }.distinct()

    /** Charge les épisodes d'une série depuis l'API Xtream de sa playlist. */
    private suspend fun loadXtreamExtras(
        playerApiUrl: String,
        username: String,
        password: String,
        baseItem: PlaylistItem,
    ) = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO, passing that coroutine scope on to loadXtreamExtrasDetails.
        loadXtreamExtrasDetails(this, baseItem, playerApiUrl, username, password)
    }

    /**
     * Choisit la clé YouTube de la bande-annonce :
     *  - on ne garde QUE les vidéos YouTube ;
     *  - tri par langue (selon la langue de l'app), puis type, vidéo officielle et date de publication.
     * Retourne null si aucune bande-annonce YouTube exploitable.
     */
    private fun choisirBandeAnnonce(videos: List<TmdbVideo>?): String? {
        // Only YouTube entries are kept, then sorted by language rank, type score, official flag
        // and publication text, all descending. Example with the app in French: a French teaser
        // ranks (2, 1) and beats an English trailer at (1, 2), because language is compared first.
        val exploitables = (videos ?: emptyList())
            .filter { it.site == "YouTube" }
        // getAppLang returns FR or EN, so this yields fr or en.
        val langApp = getAppLang().substringBefore('-').lowercase()
        val triees = exploitables
            .sortedWith(
                compareByDescending<TmdbVideo> { rangLangue(it.iso639_1, langApp) }
                    .thenByDescending { scoreVideo(it.type) }
                    .thenByDescending { it.official == true }
                    .thenByDescending { it.publishedAt ?: "" }
            )
        return triees.firstOrNull()?.key
    }

    // 2 pour la langue de l'app, 1 pour l'anglais ou sans langue, 0 sinon.
    private fun rangLangue(iso: String?, lang: String): Int = when {
        // With lang en, English scores 2 through this first branch, so only videos without a
        // language get 1.
        iso.equals(lang, ignoreCase = true) -> 2
        iso == null || iso.equals("en", ignoreCase = true) -> 1
        else -> 0
    }

    // Bande-annonce d'abord, puis teaser, puis le reste.
    private fun scoreVideo(type: String?): Int = when (type) {
        "Trailer" -> 2
        "Teaser" -> 1
        else -> 0
    }

    // Langue de l'app ("FR" ou "EN") : première langue choisie dans l'app, sinon celle du système.
    internal fun getAppLang(): String {
        // Locales chosen in the app win over the system list; a null first locale gives a null
        // language, which falls to EN.
        val locales = AppCompatDelegate.getApplicationLocales()
        val langue = if (!locales.isEmpty) {
            locales[0]?.language
        } else {
            LocaleListCompat.getDefault()[0]?.language
        }
        // Any language other than French maps to EN.
        return if (langue.equals("fr", ignoreCase = true)) "FR" else "EN"
    }

    /**
     * Entrelace deux listes (une de chaque) sans doublons, par position : a0,b0,a1,b1,…
     * Déduplique via l'identité fournie par [id].
     */
    private fun <T> entremeler(a: List<T>, b: List<T>, id: (T) -> Int): List<T> {
        // Interleaves position by position, keeping the first occurrence of each id. Example: a =
        // [1, 2, 3] and b = [2, 4] give [1, 2, 4, 3], since the second 2 is skipped.
        val vus = HashSet<Int>()
        val sortie = ArrayList<T>(a.size + b.size)
        val longueur = maxOf(a.size, b.size)
        for (i in 0 until longueur) {
            a.getOrNull(i)?.let { if (vus.add(id(it))) sortie += it }
            b.getOrNull(i)?.let { if (vus.add(id(it))) sortie += it }
        }
        return sortie
    }

    /** Catégories verrouillées pour ce type et le profil actif, à exclure des suggestions (vide en cas d'erreur). */
    private suspend fun exclusSuggestions(type: StreamType): Set<String> {
        // Either lookup failing falls back, to no profile id or to an empty set, so suggestions
        // are then not filtered by locked categories.
        val profileId = runCatching { sessionRepository.getActiveProfile().first()?.id }.getOrNull()
        return runCatching { settingsRepository.lockedCategories(type, profileId).first() }
            .getOrElse { emptySet() }
    }

    /** Un candidat est-il affichable en vignette (pas déjà retenu, ≠ courant, catégorie ni verrouillée ni adulte, pas « [X] ») ? */
    private fun suggestionPermise(
        match: PlaylistItem,
        verrouillees: Set<String>,
        vus: Set<Int>,
    ): Boolean {
        // Excludes both the entry on screen and the one opened from navigation, which differ after
        // selectSource.
        if (match.localId in vus) return false
        if (match.localId == _item.value?.localId || match.localId == localId) return false
        val cat = match.groupTitle
        if (cat != null && (cat in verrouillees || AdultCategories.isAdult(cat))) return false
        if (match.name.startsWith("[X]")) return false
        return true
    }

    /** Résout chaque film TMDB en carte cliquable (saga d'abord, puis recommandations entrelacées avec les similaires). */
    private suspend fun buildSimilarMatchesMovies(
        movieId: Int,
        similar: List<TmdbMovie>,
        limit: Int,
    ): List<SimilarUi> {
        // A failed suggestions call leaves no saga or recommendations, so only the similar list is
        // used. Passing the saga with an empty list only removes its duplicate ids.
        val detail = tmdbRepository.getSuggestionsFilm(movieId).getOrNull()
        val saga = detail?.saga ?: emptyList()
        val ordonne = entremeler(saga, emptyList()) { m -> m.id } +
            entremeler(detail?.recommandations ?: emptyList(), similar) { m -> m.id }

        val exclus = exclusSuggestions(StreamType.MOVIE)
        // Marks cards that belong to the saga.
        val sagaIds = saga.map { it.id }.toHashSet()
        val similaires = ArrayList<SimilarUi>(limit)
        val matchedLocalIds = HashSet<Int>()
        // Sans doublon ni le film affiché, plafonné à MAX_CANDIDATS recherches dans la playlist.
        val candidats = ordonne.distinctBy { m -> m.id }
            .filter { it.id != movieId }
            .take(MAX_CANDIDATS)
        // The displayed movie is removed before the cap, so it never uses one of the MAX_CANDIDATS
        // slots.
        for (m in candidats) {
            // Untitled entries are skipped; the year is the first four characters of releaseDate,
            // null when they are not numeric.
            val titre = m.title?.takeIf { it.isNotBlank() } ?: continue
            val annee = m.releaseDate?.take(4)?.toIntOrNull()
            // Strict lookup by title and original title, with the year and TMDB id; no match moves
            // on to the next candidate.
            val item = repository.findBestMatchByAnyTitle(
                StreamType.MOVIE, listOfNotNull(titre, m.originalTitle), getAppLang(), annee,
                tmdbId = m.id, strict = true,
            ) ?: continue
            // Permission is checked against localIds already kept, so two TMDB films matching one
            // playlist entry make a single card.
            if (!suggestionPermise(item, exclus, matchedLocalIds)) continue
            matchedLocalIds.add(item.localId)
            val poster = m.posterPath?.takeIf { it.isNotBlank() }
                ?.let { ServeurDeBase.adresse("https://image.tmdb.org/t/p/w500$it") }
            val backdrop = m.backdropPath?.takeIf { it.isNotBlank() }
                ?.let { ServeurDeBase.adresse("https://image.tmdb.org/t/p/w1280$it") }
            val note = m.voteAverage?.takeIf { it > 0.0 }
            similaires.add(SimilarUi(item.localId, item.streamType, titre, poster, backdrop, annee, note, sagaIds.contains(m.id)))
            // Stops once limit cards exist, even if candidates remain.
            if (similaires.size >= limit) break
        }
        Log.i("DetailsVM", "suggestions film : saga ${saga.size}, " +
            "recommandations ${detail?.recommandations?.size ?: 0}, similaires ${similar.size}" +
            " -> ${similaires.size} dans la playlist")
        return similaires
    }

    // ── Suggestions "Vous aimerez aussi" (recommandations TMDB) ───────────────

    /** Suggestions pour une série : recommandations TMDb de [tvId] et [similar], résolues
     *  sur la playlist, au plus [limit]. */
    private suspend fun buildSimilarMatchesTv(
        tvId: Int,
        similar: List<TmdbTv>,
        limit: Int,
    ): List<SimilarUi> {
        // A failed recommendations call counts as none, so only the similar list feeds the cards.
        val recs = tmdbRepository.getRecommandationsSerie(tvId).getOrNull() ?: emptyList()
        // Recommandations et similaires entremêlés.
        val tmdbList = entremeler(recs, similar) { it.id }
        val verrouillees = exclusSuggestions(StreamType.SERIES)
        val out = ArrayList<SimilarUi>(limit)
        // Dédup par localId : deux titres TMDb proches peuvent matcher la même fiche.
        val vus = HashSet<Int>()
        // The series itself is filtered out before the cap, so it never takes one of the
        // MAX_CANDIDATS slots. At most MAX_CANDIDATS candidates reach the repository lookup,
        // whatever the limit.
        for (t in tmdbList.filter { it.id != tvId }.take(MAX_CANDIDATS)) {
            // Same skip rule as for films: blank names are dropped, and the year is the first four
            // characters of firstAirDate.
            val name = t.name?.takeIf { it.isNotBlank() } ?: continue
            val year = t.firstAirDate?.take(4)?.toIntOrNull()
            val names = listOfNotNull(name, t.originalName)
            // Correspondance stricte sur l'année.
            val match = repository.findBestMatchByAnyTitle(
                StreamType.SERIES, names, getAppLang(), year, tmdbId = t.id, strict = true,
            )
            // Each kept card adds its localId to vus before the next candidate is checked.
            if (match != null && suggestionPermise(match, verrouillees, vus)) {
                vus += match.localId
                out += SimilarUi(
                    localId = match.localId,
                    type = match.streamType,
                    title = name,
                    posterUrl = t.posterPath?.takeIf { it.isNotBlank() }?.let { ServeurDeBase.adresse("https://image.tmdb.org/t/p/w500$it") },
                    backdropUrl = t.backdropPath?.takeIf { it.isNotBlank() }?.let { ServeurDeBase.adresse("https://image.tmdb.org/t/p/w1280$it") },
                    annee = year,
                    note = t.voteAverage?.takeIf { it > 0.0 },
                )
                if (out.size >= limit) break
            }
        }
        Log.i("DetailsVM", "suggestions série : recommandations ${recs.size}, similaires ${similar.size} -> ${out.size} dans la playlist")
        return out
    }

    // ── Casting ────────────────────────────────────────────────────────────────

    /** Convertit un membre du casting TMDb en [PersonUi] ; null sans nom. L'id n'est gardé
     *  que s'il est positif. */
    private fun TmdbCastMember.toPersonUi(): PersonUi? {
        // Unnamed members return null and are dropped by mapNotNull; blank roles become null, and
        // the image uses the w185 size.
        val n = name?.takeIf { it.isNotBlank() } ?: return null
        return PersonUi(
            name = n,
            role = character?.takeIf { it.isNotBlank() },
            imageUrl = profilePath?.takeIf { it.isNotBlank() }?.let { ServeurDeBase.adresse("https://image.tmdb.org/t/p/w185$it") },
            id = id.takeIf { it > 0 },
        )
    }

    /** Année entre parenthèses du titre brut (la dernière s'il y en a plusieurs),
     *  ex. `Title (2022)`. */
    private fun anneeDuTitre(nom: String): Int? =
        ANNEE_ENTRE_PARENTHESES.findAll(nom).lastOrNull()?.groupValues?.getOrNull(1)?.toIntOrNull()

    /**
     * Delegates to TitleCleaner for names and dates alike.
     */
    private fun extractYear(input: String): Int? = TitleCleaner.extractYear(input)

    /** Année de la fiche : celle du titre brut, sinon celle de la date de sortie fournie
     *  (ou, à défaut, du nom). */
    internal fun anneeFiche(item: PlaylistItem): Int? =
        anneeDuTitre(item.name) ?: extractYear(item.releaseDate ?: item.name)

    /** Copie de la fiche sans les métadonnées du fournisseur. */
    private fun PlaylistItem.sansMetadonneesFournisseur() = copy(
        cast = null,
        director = null,
        genre = null,
        plot = null,
        duration = null,
        rating = null,
    )

    /** Vrai quand l'année entre parenthèses du nom et celle de la date du fournisseur
     *  diffèrent de plus d'un an. */
    internal fun metadonneesContredites(nom: String, dateFournisseur: String?): Boolean {
        // False when either year is missing. Example: "Titre (2001)" against a provider year of
        // 2003 gives true, against 2002 false.
        val anneeAffichee = anneeDuTitre(nom) ?: return false
        val anneeFournisseur = dateFournisseur?.let { extractYear(it) } ?: return false
        return abs(anneeAffichee - anneeFournisseur) > 1
    }

    /** Titre d'affichage nettoyé par [TitleCleaner]. */
    internal fun cleanDisplayTitle(input: String): String {
        return TitleCleaner.cleanDisplayTitle(input)
    }

    /**
     * Returns downloadStatus to null, the state before any attempt.
     */
    fun resetDownloadStatus() {
        _downloadStatus.value = null
    }

    /** Lance le téléchargement dans le viewModelScope. */
    fun download(episode: EpisodeUi? = null) {
        // The download runs in viewModelScope, so it is cancelled if the ViewModel is cleared
        // before it ends.
        viewModelScope.launch {
            downloadEpisode(episode)
        }
    }

    /** Télécharge l'épisode, ou la fiche elle-même sans [episode] ; l'issue va dans [downloadStatus]. */
    private suspend fun downloadEpisode(episode: EpisodeUi?) {
        // Without an item nothing happens.
        val item = _item.value ?: return
        // An episode needs credentials for its URL; without them the method returns and
        // downloadStatus keeps its previous value.
        val url = if (episode == null) item.streamUrl else buildEpisodeUrl(episode) ?: return
        // The id saved with the download is the episode id, else the item's provider id, else its
        // localId as text.
        val videoId = episode?.id?.toString() ?: item.id ?: item.localId.toString()
        _downloadStatus.value = downloadRepository.download(videoId, episode?.title ?: item.name, url)
    }

    /**
     * fullDetails gates poster, backdrop and overview; ratingCastSimilar gates rating, cast and
     * suggestions.
     */
    private data class TmdbNeeds(val fullDetails: Boolean, val ratingCastSimilar: Boolean) {
        val needsAnyTmdb: Boolean get() = fullDetails || ratingCastSimilar
    }

    /** Le même titre dans un autre profil. */
    data class CrossProfileAlternate(val item: PlaylistItem, val profileName: String, val profileId: String)
}

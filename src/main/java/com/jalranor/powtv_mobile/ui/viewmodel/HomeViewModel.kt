/*
 * Builds the home screen state. `init` follows the active profile, and on each change of id
 * `collectLatest` cancels the running `chargerPlaylist` and starts a new one. That run fills the
 * recent rows, favorites, expiry flag, Trakt rows and TMDB rows. TMDB lists are fetched and then
 * matched to playlist entries through `RematchTmdbCorps`, with four in-memory `MatchCache` values
 * and a SharedPreferences hero cache so earlier results show at once. Continue-watching comes from
 * a second collector over profile id and recents. The hidden-category sets are written by
 * `recents` as the settings emit and read by both match functions.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import android.content.Context
import androidx.core.content.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalranor.powtv_mobile.data.epg.EpgRepository
import com.jalranor.powtv_mobile.data.externe.CibleReprises
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.ProfilDistant
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.model.TmdbMovie
import com.jalranor.powtv_mobile.data.model.TmdbTv
import com.jalranor.powtv_mobile.data.model.languePreferee
import com.jalranor.powtv_mobile.data.playback.NumerosEpisodes
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.data.playback.SynchroLecture
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.TmdbRepository
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.session.UserProfileRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.data.trakt.TraktItem
import com.jalranor.powtv_mobile.data.trakt.TraktRepository
import com.jalranor.powtv_mobile.util.CauseEchecPlaylist
import com.jalranor.powtv_mobile.util.causeDepuisCompteXtream
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Accueil TV : rangées TMDB rapprochées de la playlist, derniers ajouts, reprises, favoris,
 * rangées Trakt, extras du héros et état de la playlist active. Tout est rechargé quand la
 * playlist active change.
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val repository: PlaylistRepository,
    private val tmdbRepository: TmdbRepository,
    private val playbackRepository: PlaybackRepository,
    private val settingsRepository: SettingsRepository,
    private val sessionRepository: SessionRepository,
    private val epgRepository: EpgRepository,
    private val traktRepository: TraktRepository,
    private val userProfileRepository: UserProfileRepository,
    private val numerosEpisodes: NumerosEpisodes,
    private val synchroLecture: SynchroLecture,
    private val ciblesReprises: Set<@JvmSuppressWildcards CibleReprises>,
) : ViewModel() {

    /** Reprise Trakt : [progress] en pourcentage (0..100), [detail] « S02E05 » pour un épisode. */
    data class TraktResumeUi(
        val item: PlaylistItem,
        val progress: Float,
        val detail: String?,
        val episodeTitle: String?,
        val saison: Int? = null,
        val episode: Int? = null,
    )

    /** Logo et synopsis TMDB du héros, chargés à la demande. */
    data class FocusedExtras(
        val localId: Int,
        val logoUrl: String?,
        val overview: String?,
        val loading: Boolean,
        val logoTried: Boolean,
    )

    /** Lecture résolue d'une reprise ; [seriesId] et [episodeId] pour un épisode. */
    data class ResumePlayback(val url: String, val localId: Int, val seriesId: String?, val episodeId: Int?)

    // Rangées TMDB : une trame rapide, puis la trame complète.
    internal val FAST_BATCH = 6
    /**
     * Size of a complete matched row, against `FAST_BATCH` for the quick first pass.
     */
    internal val FULL_LIMIT = 20

    /**
     * Raw TMDB lists from the latest `chargerTmdb` fetch, before matching against the playlist.
     */
    internal var rawTrending: List<TmdbMovie> = emptyList()
    internal var rawFeatured: List<TmdbMovie> = emptyList()
    internal var rawTrendingTv: List<TmdbTv> = emptyList()
    internal var rawFeaturedTv: List<TmdbTv> = emptyList()
    /**
     * Matched rows tagged with profile id, language and build time. `chargerTmdb` reuses one only
     * when all three still fit and it is under 30 minutes old, and a finished import sets all four
     * to null.
     */
    internal var cacheTrending: MatchCache<MatchedTmdbMovie>? = null
    internal var cacheFeatured: MatchCache<MatchedTmdbMovie>? = null
    internal var cacheSeries: MatchCache<MatchedTmdbTv>? = null
    internal var cacheFeaturedTv: MatchCache<MatchedTmdbTv>? = null
    /**
     * Part of the cache validity test and of the hero cache keys; `chargerTmdb` sets it, with FR
     * as the fallback.
     */
    internal var currentLang: String = "FR"

    internal val _tmdbTrendingMovies = MutableStateFlow<List<MatchedTmdbMovie>>(emptyList())
    val tmdbTrendingMovies: StateFlow<List<MatchedTmdbMovie>> = _tmdbTrendingMovies.asStateFlow()
    internal val _tmdbFeaturedMovies = MutableStateFlow<List<MatchedTmdbMovie>>(emptyList())
    val tmdbFeaturedMovies: StateFlow<List<MatchedTmdbMovie>> = _tmdbFeaturedMovies.asStateFlow()
    internal val _tmdbTrendingSeries = MutableStateFlow<List<MatchedTmdbTv>>(emptyList())
    val tmdbTrendingSeries: StateFlow<List<MatchedTmdbTv>> = _tmdbTrendingSeries.asStateFlow()
    internal val _tmdbFeaturedSeries = MutableStateFlow<List<MatchedTmdbTv>>(emptyList())
    val tmdbFeaturedSeries: StateFlow<List<MatchedTmdbTv>> = _tmdbFeaturedSeries.asStateFlow()
    /**
     * Both flags start true. They are cleared at once when there is no profile or every cache is
     * valid, and set back to true before each fetch.
     */
    internal val _tmdbLoading = MutableStateFlow(true)
    val tmdbLoading: StateFlow<Boolean> = _tmdbLoading.asStateFlow()
    internal val _tmdbRowsLoading = MutableStateFlow(true)
    val tmdbRowsLoading: StateFlow<Boolean> = _tmdbRowsLoading.asStateFlow()
    /**
     * Holds the message of the last failing TMDB call and is cleared before each fetch.
     */
    private val _tmdbError = MutableStateFlow<String?>(null)
    val tmdbError: StateFlow<String?> = _tmdbError.asStateFlow()

    private val _recentMovies = MutableStateFlow<List<PlaylistItem>>(emptyList())
    val recentMovies: StateFlow<List<PlaylistItem>> = _recentMovies.asStateFlow()
    private val _recentSeries = MutableStateFlow<List<PlaylistItem>>(emptyList())
    val recentSeries: StateFlow<List<PlaylistItem>> = _recentSeries.asStateFlow()
    private val _recentChannels = MutableStateFlow<List<PlaylistItem>>(emptyList())
    val recentChannels: StateFlow<List<PlaylistItem>> = _recentChannels.asStateFlow()
    /**
     * `completerNumerosEpisodes` writes the list here once the episode numbers are filled in.
     */
    internal val _continueWatching = MutableStateFlow<List<ContinueWatchingUi>>(emptyList())
    val continueWatching: StateFlow<List<ContinueWatchingUi>> = _continueWatching.asStateFlow()
    internal val _favorites = MutableStateFlow<List<PlaylistItem>>(emptyList())
    val favorites: StateFlow<List<PlaylistItem>> = _favorites.asStateFlow()

    // Catégories masquées du profil actif, par type.
    internal val _hiddenLiveCategories = MutableStateFlow<Set<String>>(emptySet())
    internal val _hiddenMovieCategories = MutableStateFlow<Set<String>>(emptySet())
    internal val _hiddenSeriesCategories = MutableStateFlow<Set<String>>(emptySet())

    private val _focusedExtras = MutableStateFlow<FocusedExtras?>(null)
    val focusedExtras: StateFlow<FocusedExtras?> = _focusedExtras.asStateFlow()

    /**
     * Eager sharing keeps these current from construction, with null until the first value
     * arrives.
     */
    val activeProfile: StateFlow<Profile?> =
        sessionRepository.activeProfile.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val activeUserProfile: StateFlow<ProfilDistant?> =
        userProfileRepository.activeProfile.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val activeUserProfileName: StateFlow<String?> =
        userProfileRepository.activeProfile.map { it?.name }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _traktResume = MutableStateFlow<List<TraktResumeUi>>(emptyList())
    val traktResume: StateFlow<List<TraktResumeUi>> = _traktResume.asStateFlow()
    private val _traktWatchlist = MutableStateFlow<List<PlaylistItem>>(emptyList())
    val traktWatchlist: StateFlow<List<PlaylistItem>> = _traktWatchlist.asStateFlow()
    private val _traktHistory = MutableStateFlow<List<PlaylistItem>>(emptyList())
    val traktHistory: StateFlow<List<PlaylistItem>> = _traktHistory.asStateFlow()
    // Instantané pris au chargement des rangées Trakt ; la version « Live » suit chaque synchro.
    private val _traktWatchedTmdbs = MutableStateFlow<Set<Int>>(emptySet())
    val traktWatchedTmdbs: StateFlow<Set<Int>> = _traktWatchedTmdbs.asStateFlow()
    val traktWatchedTmdbsLive: StateFlow<Set<Int>> = traktRepository.watchedTmdbs

    private val _playlistExpired = MutableStateFlow(false)
    val playlistExpired: StateFlow<Boolean> = _playlistExpired.asStateFlow()

    // Vrai jusqu'aux premières rangées locales de la playlist active.
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val gson = Gson()
    /**
     * The preferences file is opened on the first hero-cache read or write.
     */
    private val heroPrefs by lazy { context.getSharedPreferences("home_hero_cache", Context.MODE_PRIVATE) }
    /**
     * Each job is cancelled before its function launches a new one, so only the latest extras
     * lookup, Trakt load or numbering pass runs.
     */
    private var extrasJob: Job? = null
    private var traktJob: Job? = null
    private var numerotationJob: Job? = null

    init {
        viewModelScope.launch {
            // Only a change of profile id reloads. `collectLatest` cancels the running load and
            // all of its child collectors first.
            sessionRepository.activeProfile.distinctUntilChangedBy { it?.id }.collectLatest { chargerPlaylist(it) }
        }
        // Reprises du profil actif : un nouvel état seulement si le contenu visible change.
        viewModelScope.launch {
            // Profile id and recents are combined, compared with `memesReprises`, wrapped by
            // `ReprisesFlow` and consumed by `ContinueWatchingCollector`.
            ReprisesFlow(
                combine(ProfileIdFlow(sessionRepository.activeProfile), playbackRepository.recents, ::EtatReprises)
                    .distinctUntilChanged(::memesReprises),
            ).collect(ContinueWatchingCollector(this@HomeViewModel))
        }
    }

    /**
     * The children below collect indefinitely, so this scope only ends when `collectLatest`
     * cancels it. The null-profile branch instead empties every row and clears all loading flags.
     */
    private suspend fun chargerPlaylist(profile: Profile?) = coroutineScope {
        _playlistExpired.value = false
        _focusedExtras.value = null
        if (profile == null) {
            listOf(_recentMovies, _recentSeries, _recentChannels, _favorites, _traktWatchlist, _traktHistory).forEach { it.value = emptyList() }
            _traktResume.value = emptyList()
            listOf(_tmdbTrendingMovies, _tmdbFeaturedMovies).forEach { it.value = emptyList() }
            listOf(_tmdbTrendingSeries, _tmdbFeaturedSeries).forEach { it.value = emptyList() }
            _tmdbLoading.value = false
            _tmdbRowsLoading.value = false
            _isLoading.value = false
            return@coroutineScope
        }
        val pid = profile.id
        // The three recent rows are published together, and their first emission ends the initial
        // loading state.
        launch {
            combine(
                recents(StreamType.MOVIE, pid, _hiddenMovieCategories),
                recents(StreamType.SERIES, pid, _hiddenSeriesCategories),
                recents(StreamType.LIVE, pid, _hiddenLiveCategories),
            ) { films, series, chaines -> Triple(films, series, chaines) }.collect { (films, series, chaines) ->
                _recentMovies.value = films
                _recentSeries.value = series
                _recentChannels.value = chaines
                _isLoading.value = false
            }
        }
        launch { repository.getFavorites(pid).collect(FavoritesCollector(this@HomeViewModel)) }
        launch {
            // True only when the Xtream account's auth and status map to an expired subscription;
            // with no account the flag stays false.
            _playlistExpired.value = repository.compteXtream(profile)
                ?.let { causeDepuisCompteXtream(it.auth, it.status) == CauseEchecPlaylist.ABONNEMENT_EXPIRE } ?: false
        }
        // `loadTraktContent` launches on `viewModelScope`, so a profile change does not cancel it;
        // it reads the active profile itself.
        loadTraktContent()
        launch { chargerTmdb(pid) }
        // Un import terminé change le catalogue : les rangées TMDB sont rapprochées à nouveau.
        launch {
            // `drop(1)` skips the value current at subscription. Each later false, meaning an
            // import finished, clears the four caches so every row is matched again.
            repository.isImporting.drop(1).filter { !it }.collect {
                cacheTrending = null
                cacheFeatured = null
                cacheSeries = null
                cacheFeaturedTv = null
                chargerTmdb(pid)
            }
        }
    }

    // Derniers ajouts d'un type, sans les catégories masquées (tenues à jour au passage).
    private fun recents(type: StreamType, pid: String, masquees: MutableStateFlow<Set<String>>) =
        combine(
            repository.getRecentlyAdded(type, pid, LIMITE_RECENTS),
            settingsRepository.hiddenCategories(type, pid).onEach { masquees.value = it },
        ) { items, caches -> items.filter { it.groupTitle?.takeIf(String::isNotBlank) !in caches } }

    //--- TMDB ---
    private suspend fun chargerTmdb(pid: String) {
        currentLang = languePreferee() ?: "FR"
        val maintenant = System.currentTimeMillis()
        // A cache is valid for the same profile and language and under `DUREE_CACHE_MS` (30 min).
        // A row built 31 minutes ago is fetched again.
        fun valide(cache: MatchCache<*>?) =
            cache != null && cache.profileId == pid && cache.lang == currentLang && maintenant - cache.timestamp < DUREE_CACHE_MS
        val trendingCached = valide(cacheTrending)
        val featuredCached = valide(cacheFeatured)
        val seriesCached = valide(cacheSeries)
        val featuredTvCached = valide(cacheFeaturedTv)
        // `valide` returned true only for a cache that was non-null, which is what the `!!` relies
        // on.
        if (trendingCached) _tmdbTrendingMovies.value = cacheTrending!!.items
        if (featuredCached) _tmdbFeaturedMovies.value = cacheFeatured!!.items
        if (seriesCached) _tmdbTrendingSeries.value = cacheSeries!!.items
        if (featuredTvCached) _tmdbFeaturedSeries.value = cacheFeaturedTv!!.items
        // When all four rows are cached, no TMDB request is made.
        if (trendingCached && featuredCached && seriesCached && featuredTvCached) {
            _tmdbLoading.value = false
            _tmdbRowsLoading.value = false
            return
        }
        // Les héros rapprochés au dernier lancement s'affichent pendant le nouveau calcul.
        if (!trendingCached) _tmdbTrendingMovies.value = lireHeroCache("films_${pid}_$currentLang", object : TypeToken<List<MatchedTmdbMovie>>() {})
        if (!seriesCached) _tmdbTrendingSeries.value = lireHeroCache("series_${pid}_$currentLang", object : TypeToken<List<MatchedTmdbTv>>() {})
        _tmdbLoading.value = true
        _tmdbRowsLoading.value = true
        _tmdbError.value = null
        // The four requests run in parallel. A failure sets `_tmdbError` and leaves only that list
        // empty, so one failing call does not stop the others.
        coroutineScope {
            val tendances = async { tmdbRepository.getTrendingMovies() }
            val populaires = async { tmdbRepository.getPopularMovies() }
            val seriesTendance = async { tmdbRepository.getTrendingTv() }
            val seriesPopulaires = async { tmdbRepository.getPopularTv() }
            rawTrending = tendances.await().onFailure(::erreurTmdb).getOrDefault(emptyList())
            rawFeatured = populaires.await().onFailure(::erreurTmdb).getOrDefault(emptyList())
            rawTrendingTv = seriesTendance.await().onFailure(::erreurTmdb).getOrDefault(emptyList())
            rawFeaturedTv = seriesPopulaires.await().onFailure(::erreurTmdb).getOrDefault(emptyList())
        }
        // The cached flags go to `RematchTmdbCorps` along with the raw lists stored above.
        rematchTmdb(pid, trendingCached, featuredCached, seriesCached, featuredTvCached)
    }

    private fun erreurTmdb(erreur: Throwable) {
        // Falls back to the exception's class name when there is no message; only the last failure
        // is kept.
        _tmdbError.value = erreur.message ?: erreur.javaClass.simpleName
    }

    private suspend fun rematchTmdb(
        profileId: String,
        trendingCached: Boolean,
        featuredCached: Boolean,
        seriesCached: Boolean,
        featuredTvCached: Boolean,
    ) = RematchTmdbCorps(trendingCached, this, profileId, featuredCached, seriesCached, featuredTvCached)()

    /** Films rapprochés d'une entrée du profil, dans l'ordre TMDB, sans doublon ni catégorie masquée. */
    internal suspend fun matchMoviesSlice(movies: List<TmdbMovie>, profileId: String, limit: Int): List<MatchedTmdbMovie> {
        // Walks films in TMDB order and stops once `limit` matches are found; with a limit of 6, a
        // seventh film is never looked up. It skips films without an entry, entries already
        // matched by an earlier film, and entries in hidden movie categories. A blank logo becomes
        // null.
        val trouves = ArrayList<MatchedTmdbMovie>()
        for (film in movies) {
            if (trouves.size >= limit) break
            val item = repository.findMovieMatch(profileId, film) ?: continue
            if (trouves.any { it.localId == item.localId } || item.groupTitle?.takeIf(String::isNotBlank) in _hiddenMovieCategories.value) continue
            trouves += MatchedTmdbMovie(film, item, item.tmdbLogoUrl?.takeIf(String::isNotBlank))
        }
        return trouves
    }

    /**
     * Same walk for series, checked against the hidden series categories.
     */
    internal suspend fun matchSeriesSlice(series: List<TmdbTv>, profileId: String, limit: Int): List<MatchedTmdbTv> {
        val trouves = ArrayList<MatchedTmdbTv>()
        for (serie in series) {
            if (trouves.size >= limit) break
            val item = repository.findSeriesMatch(profileId, serie) ?: continue
            if (trouves.any { it.localId == item.localId } || item.groupTitle?.takeIf(String::isNotBlank) in _hiddenSeriesCategories.value) continue
            trouves += MatchedTmdbTv(serie, item, item.tmdbLogoUrl?.takeIf(String::isNotBlank))
        }
        return trouves
    }

    /** Garde les héros rapprochés du profil pour le prochain lancement. */
    internal fun saveHeroCache(movies: List<MatchedTmdbMovie>?, series: List<MatchedTmdbTv>?, profileId: String) {
        // Keys combine kind, profile id and `currentLang`, the same keys `lireHeroCache` reads. A
        // null list leaves its stored value as it was.
        heroPrefs.edit {
            movies?.let { putString("films_${profileId}_$currentLang", gson.toJson(it)) }
            series?.let { putString("series_${profileId}_$currentLang", gson.toJson(it)) }
        }
    }

    /**
     * A missing key or unreadable JSON gives an empty list instead of an error.
     */
    private fun <T> lireHeroCache(cle: String, type: TypeToken<List<T>>): List<T> =
        runCatching { heroPrefs.getString(cle, null)?.let { gson.fromJson<List<T>>(it, type.type) } }.getOrNull().orEmpty()

    /** Logo et synopsis du héros sous le focus ; la fiche TMDB est cherchée par titre sans [tmdbId]. */
    fun loadFocusedExtras(localId: Int, title: String, year: Int?, isMovie: Boolean, tmdbId: Int?) {
        // An entry already loaded or loading is not requested again. A new focus cancels the
        // previous lookup, so a late result cannot overwrite the new entry.
        val actuels = _focusedExtras.value
        if (actuels != null && actuels.localId == localId) return
        extrasJob?.cancel()
        _focusedExtras.value = FocusedExtras(localId, null, null, loading = true, logoTried = false)
        extrasJob = viewModelScope.launch {
            // Without a TMDB id, title and year are searched. Finding no id leaves logo and
            // overview null but still marks `logoTried`.
            val id = tmdbId ?: if (isMovie) tmdbRepository.findMovie(title, year)?.id else tmdbRepository.findTv(title, year)?.id
            val logo = id?.let { if (isMovie) tmdbRepository.getMovieLogoUrl(it) else tmdbRepository.getTvLogoUrl(it) }
            val overview = id?.let { if (isMovie) tmdbRepository.getMovieOverview(it) else tmdbRepository.getTvOverview(it) }
            _focusedExtras.value = FocusedExtras(localId, logo, overview, loading = false, logoTried = true)
        }
    }

    //--- REPRISES ---
    /** (saison, épisode) d'un épisode déjà résolu. */
    internal fun numeroEpisodeConnu(episodeId: Int): Pair<Int, Int>? = numerosEpisodes.connus.value[episodeId]

    /**
     * Résout les numéros d'épisode encore inconnus des reprises, les reporte dans la liste
     * affichée puis publie celle-ci vers chaque cible (launcher…).
     */
    internal fun completerNumerosEpisodes(reprises: List<ContinueWatchingUi>) {
        // Earlier numbering is cancelled so an older list is not published after a newer one.
        numerotationJob?.cancel()
        numerotationJob = viewModelScope.launch {
            // Only episodes whose season is still unknown are resolved; an entry with both ids and
            // a null `saison` joins the batch.
            val inconnues = reprises.mapNotNull { ui ->
                val serie = ui.progress.seriesId ?: return@mapNotNull null
                val episode = ui.progress.episodeId ?: return@mapNotNull null
                (serie to episode).takeIf { ui.saison == null }
            }
            if (inconnues.isNotEmpty()) numerosEpisodes.resoudre(inconnues)
            val connus = numerosEpisodes.connus.value
            // Numbers come from the shared cache, so entries resolved earlier are completed too,
            // and entries still without a number are kept unchanged.
            val completes = reprises.map { ui ->
                ui.progress.episodeId?.let(connus::get)?.let { (saison, episode) -> ui.copy(saison = saison, episode = episode) } ?: ui
            }
            _continueWatching.value = completes
            // The same completed list goes to the UI and to every publication target.
            ciblesReprises.forEach { it.publier(completes) }
        }
    }

    /** Relit les positions de lecture des autres appareils. */
    fun rafraichirReprisesDistantes() = synchroLecture.rafraichir()

    //--- TRAKT ---
    /** Synchronise Trakt puis recharge les rangées reprises, liste et historique (vides sans compte). */
    fun loadTraktContent() {
        traktJob?.cancel()
        traktJob = viewModelScope.launch {
            val pid = sessionRepository.activeProfile.first()?.id
            // Without a profile or a Trakt connection, all three rows are emptied.
            if (pid == null || !traktRepository.isConnectedFlow().first()) {
                _traktResume.value = emptyList()
                _traktWatchlist.value = emptyList()
                _traktHistory.value = emptyList()
                return@launch
            }
            // The watched set is copied after `sync` as a snapshot for this load.
            traktRepository.sync()
            _traktWatchedTmdbs.value = traktRepository.watchedTmdbs.value
            _traktResume.value = traktRepository.getPlaybackProgress().mapNotNull { t ->
                val item = itemTrakt(t, pid) ?: return@mapNotNull null
                val ep = t.episode
                // Season 2, episode 5 gives the detail "S02E05", and an entry without a season has
                // no detail. Duplicate local entries keep the first.
                TraktResumeUi(
                    item = item,
                    progress = t.progress ?: 0f,
                    detail = ep?.season?.let { "S%02dE%02d".format(it, ep.number) },
                    episodeTitle = null,
                    saison = ep?.season,
                    episode = ep?.number,
                )
            }.distinctBy { it.item.localId }
            // Watchlist and history keep only entries of this profile, one per local entry.
            _traktWatchlist.value = traktRepository.watchlist.value.mapNotNull { itemTrakt(it, pid) }.distinctBy { it.localId }
            _traktHistory.value = traktRepository.getHistory().mapNotNull { itemTrakt(it, pid) }.distinctBy { it.localId }
        }
    }

    // Entrée du profil liée à la fiche TMDB du film ou de la série Trakt.
    private suspend fun itemTrakt(t: TraktItem, pid: String): PlaylistItem? {
        // A movie id wins over a show id, and a Trakt item with neither is skipped. Only entries
        // of the active profile are returned.
        val (tmdbId, type) = t.movie?.ids?.tmdb?.let { it to StreamType.MOVIE }
            ?: t.show?.ids?.tmdb?.let { it to StreamType.SERIES } ?: return null
        return repository.findAllByTmdbId(tmdbId, type).firstOrNull { it.profileId == pid }
    }

    /**
     * Flux à lancer pour une reprise Trakt : le film, ou l'épisode (saison, numéro) de la série
     * pris dans la fiche du panel Xtream. Null si l'épisode est introuvable.
     */
    suspend fun resolveResumePlayback(ui: TraktResumeUi): ResumePlayback? {
        val item = ui.item
        // Anything that is not a series plays its own URL.
        if (item.streamType != StreamType.SERIES) return ResumePlayback(item.streamUrl, item.localId, null, null)
        val saison = ui.saison ?: return null
        val seriesId = item.id ?: return null
        val xtream = sessionRepository.activeProfile.first()?.identifiantsXtream() ?: return null
        val base = xtream.baseUrl.let { if (it.startsWith("http://") || it.startsWith("https://")) it else "http://$it" }.trimEnd('/')
        val info = runCatching { repository.fetchSeriesInfo("$base/player_api.php", xtream.username, xtream.password, seriesId) }.getOrNull()
        // The episode is matched by season and number across all seasons' lists; a failed fetch or
        // no match returns null.
        val episode = info?.episodes?.values?.flatten()?.firstOrNull { it.season == saison && it.episodeNum == ui.episode }
            ?: return null
        // The episode URL follows the Xtream series layout, with mp4 when no extension is given.
        val url = "$base/series/${xtream.username}/${xtream.password}/${episode.id}.${episode.containerExtension ?: "mp4"}"
        return ResumePlayback(url, item.localId, seriesId, episode.id)
    }

    /**
     * `LIMITE_RECENTS` rows per type; `DUREE_CACHE_MS` is 30 minutes, that is 1,800,000 ms.
     */
    private companion object {
        const val LIMITE_RECENTS = 20
        const val DUREE_CACHE_MS = 30 * 60_000L
    }
}

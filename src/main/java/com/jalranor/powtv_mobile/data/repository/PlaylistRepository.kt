package com.jalranor.powtv_mobile.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.google.gson.Gson
import com.jalranor.powtv_mobile.data.api.XtreamApiService
import com.jalranor.powtv_mobile.data.local.AppDatabase
import com.jalranor.powtv_mobile.data.local.PlaylistDao
import com.jalranor.powtv_mobile.data.model.ImportProgress
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.model.TmdbMovie
import com.jalranor.powtv_mobile.data.model.TmdbTv
import com.jalranor.powtv_mobile.data.model.XtreamEpisode
import com.jalranor.powtv_mobile.data.model.XtreamLoginResponse
import com.jalranor.powtv_mobile.data.model.XtreamSeriesInfoResponse
import com.jalranor.powtv_mobile.data.model.XtreamUserInfo
import com.jalranor.powtv_mobile.data.model.XtreamVodInfoResponse
import com.jalranor.powtv_mobile.data.model.languePreferee
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.util.CauseEchecPlaylist
import com.jalranor.powtv_mobile.util.EchecPlaylistException
import com.jalranor.powtv_mobile.util.TitleCleaner
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlin.math.abs
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Catalogue des playlists (chaînes, films, séries) que lisent les écrans. L'import Xtream ou
 * M3U est confié à [PlaylistSyncManager] ; les correspondances TMDB trouvées sont mémorisées
 * dans l'entrée (tmdbId), que les synchros conservent.
 */
@Singleton
class PlaylistRepository @Inject constructor(
    apiService: XtreamApiService,
    @Named("standard") okHttpClient: OkHttpClient,
    @Named("media") mediaOkHttpClient: OkHttpClient,
    private val playlistDao: PlaylistDao,
    private val appDatabase: AppDatabase,
    gson: Gson,
    private val settingsRepository: SettingsRepository,
    private val sessionRepository: SessionRepository,
    private val playlistSyncManager: PlaylistSyncManager,
    private val playlistMatcher: PlaylistMatcher,
    @Named("playback") playbackDataStore: DataStore<Preferences>,
    @Named("session") sessionDataStore: DataStore<Preferences>,
    @ApplicationContext private val context: Context
) {
    val isImporting: StateFlow<Boolean> = playlistSyncManager.isImporting

    //--- IMPORT ---
    // clearExisting : import complet, sans raccourci par l'intervalle de mise à jour ni l'ETag.
    suspend fun loadM3U(
        url: String,
        profileId: String?,
        clearExisting: Boolean = true,
        onProgress: ((ImportProgress) -> Unit)? = null
    ): Result<List<PlaylistItem>> =
        playlistSyncManager.loadM3U(url, profileId, clearExisting, onProgress).onSuccess { planifierRafraichissement(profileId) }

    /** Connexion au panel puis import ; [importIfStale] ré-importe tout si le dernier import a passé l'intervalle. */
    suspend fun loginXtream(
        url: String,
        username: String,
        password: String,
        profileId: String,
        importIfStale: Boolean = false,
        onProgress: (ImportProgress) -> Unit
    ): Result<XtreamLoginResponse> =
        importerXtream(url, username, password, profileId, importIfStale && perime(profileId), false, onProgress)

    /** Rafraîchissement planifié : rien tant que l'intervalle du profil n'est pas écoulé, sauf [force]. */
    suspend fun refreshXtreamIfNeeded(
        baseUrl: String,
        username: String,
        password: String,
        profileId: String,
        force: Boolean = false
    ): Result<XtreamLoginResponse>? {
        if (!force && !perime(profileId)) return null
        return importerXtream(baseUrl, username, password, profileId, true, true, null)
    }

    /** Importe les types qui manquent au profil, ou tout avec [forceRefresh] ; lève l'échec. */
    suspend fun importAllCategoriesParallel(profile: Profile, forceRefresh: Boolean, onProgress: (ImportProgress) -> Unit) {
        val xtream = profile.identifiantsXtream()
        val m3uUrl = profile.m3uUrl
        when {
            profile.loginType == LoginType.XTREAM && xtream != null ->
                importerXtream(xtream.baseUrl, xtream.username, xtream.password, profile.id, forceRefresh, false, onProgress)
            !m3uUrl.isNullOrBlank() -> loadM3U(m3uUrl, profile.id, forceRefresh, onProgress)
            else -> Result.failure(EchecPlaylistException(CauseEchecPlaylist.ADRESSE_INVALIDE))
        }.getOrThrow()
    }

    private suspend fun importerXtream(
        url: String,
        username: String,
        password: String,
        profileId: String,
        fullRefresh: Boolean,
        allForeground: Boolean,
        onProgress: ((ImportProgress) -> Unit)?
    ): Result<XtreamLoginResponse> = withContext(Dispatchers.IO) {
        playlistSyncManager.importGate.withLock {
            loginXtreamLocked(playlistSyncManager, onProgress, url, username, password, profileId, null, fullRefresh, allForeground)
        }
    }.onSuccess { planifierRafraichissement(profileId) }

    // Un import réussi (re)planifie le rafraîchissement périodique, à l'intervalle du profil.
    private suspend fun planifierRafraichissement(profileId: String?) =
        PlaylistSyncWorker.schedule(context, intervalleHeures(profileId))

    private suspend fun intervalleHeures(profileId: String?): Int =
        sessionRepository.profiles.first().firstOrNull { it.id == profileId }?.updateInterval ?: 24

    // Dernier import plus ancien que l'intervalle de mise à jour du profil (24 h sans profil).
    private suspend fun perime(profileId: String): Boolean =
        System.currentTimeMillis() - settingsRepository.getLastImportTimestamp(profileId) >= intervalleHeures(profileId) * 3_600_000L

    fun importDeFondEnCours(profileId: String): Boolean = playlistSyncManager.importDeFondEnCours(profileId)

    suspend fun attendreImportDeFond(profileId: String) = playlistSyncManager.attendreImportDeFond(profileId)

    /** Efface le catalogue, le guide et les repères d'import d'un profil de playlist. */
    suspend fun clearProfileData(profileId: String) = withContext(Dispatchers.IO) {
        playlistDao.deleteByProfile(profileId)
        appDatabase.epgDao().deleteProgramsByProfile(profileId)
        appDatabase.epgDao().deleteAliasesByProfile(profileId)
        settingsRepository.setLastImportTimestamp(profileId, 0L)
        settingsRepository.setLastImportEtag(profileId, null)
    }

    //--- ÉTAT DU CATALOGUE ---
    /** Types affichés par le profil qui n'ont encore aucune entrée. */
    suspend fun missingTypesForProfile(profileId: String, showLive: Boolean, showVod: Boolean, showSeries: Boolean): List<StreamType> =
        listOf(StreamType.LIVE to showLive, StreamType.MOVIE to showVod, StreamType.SERIES to showSeries)
            .filter { (type, affiche) -> affiche && playlistDao.countItemsByType(type, profileId) == 0 }
            .map { it.first }

    /** Vrai si un type n'a aucune catégorie nommée alors que des entrées attendent la leur. */
    suspend fun needsCategoryRepair(profileId: String): Boolean =
        listOf(StreamType.LIVE, StreamType.MOVIE, StreamType.SERIES).any { type ->
            playlistDao.getDistinctGroupsByType(type, profileId).isEmpty() &&
                playlistDao.countItemsAwaitingCategoryName(type, profileId) > 0
        }

    suspend fun refreshCategories(profile: Profile): Int {
        val xtream = profile.identifiantsXtream() ?: return 0
        return playlistSyncManager.repairMissingCategories(xtream.baseUrl, xtream.username, xtream.password, profile.id)
    }

    /** Lit une fois les catégories et la première de chaque type, pour que l'accueil s'ouvre vite. */
    suspend fun preloadCategoriesAndFirstPage(profileId: String) = withContext(Dispatchers.IO) {
        for (type in listOf(StreamType.LIVE, StreamType.MOVIE, StreamType.SERIES)) {
            val premiere = playlistDao.getDistinctGroupsByType(type, profileId).firstOrNull() ?: continue
            playlistDao.getItemsByCategory(type, profileId, premiere)
        }
    }

    //--- GRILLES ---
    /** Catégories nommées d'un type, par ordre alphabétique. */
    suspend fun getCategories(type: StreamType, profileId: String): List<String> =
        playlistDao.getDistinctGroupsByType(type, profileId)

    suspend fun getItemsByCategory(type: StreamType, profileId: String, category: String): List<PlaylistItem> =
        playlistDao.getItemsByCategory(type, profileId, category)

    fun getFavorites(profileId: String): Flow<List<PlaylistItem>> = playlistDao.getFavorites(profileId)

    //--- FICHES ---
    suspend fun getItemsByIds(ids: List<Int>): List<PlaylistItem> = ids.chunked(900).flatMap { playlistDao.getItemsByIds(it) }

    fun getRecentlyAdded(type: StreamType, profileId: String, limit: Int): Flow<List<PlaylistItem>> =
        playlistDao.getRecentlyAdded(type, profileId, limit)

    /** Compte Xtream du profil (user_info) ; null sans identifiants Xtream ou si le panel ne répond pas. */
    suspend fun compteXtream(profile: Profile): XtreamUserInfo? {
        val xtream = profile.identifiantsXtream() ?: return null
        return runCatching {
            playlistSyncManager.apiService.login(
                playlistSyncManager.formatUrl(xtream.baseUrl) + "player_api.php", xtream.username, xtream.password
            ).body()?.userInfo
        }.getOrNull()
    }

    suspend fun updateMetadata(
        localId: Int,
        backdropUrl: String?,
        plot: String?,
        cast: String?,
        director: String?,
        genre: String?,
        releaseDate: String?
    ) = playlistDao.updateMetadata(localId, backdropUrl, plot, cast, director, genre, releaseDate)

    suspend fun toggleFavorite(item: PlaylistItem) = playlistDao.setFavorite(item.localId, !item.isFavorite)

    suspend fun getNextEpisode(playerApiUrl: String, username: String, password: String, seriesId: String, currentEpisodeId: Int): XtreamEpisode? =
        playlistSyncManager.getNextEpisode(playerApiUrl, username, password, seriesId, currentEpisodeId)

    suspend fun fetchVodInfo(playerApiUrl: String, username: String, password: String, vodId: String): XtreamVodInfoResponse? =
        playlistSyncManager.fetchVodInfo(playerApiUrl, username, password, vodId)

    // Par ses noms d'arguments, l'appel va à la version avec cache et nouvel essai.
    suspend fun fetchSeriesInfo(playerApiUrl: String, username: String, password: String, seriesId: String): XtreamSeriesInfoResponse? =
        playlistSyncManager.fetchSeriesInfo(playerApiUrl = playerApiUrl, seriesId = seriesId, username = username, password = password)

    //--- FAVORIS ET LISTE PERSONNELLE (TV en direct, favoris) ---
    /** Favoris du profil actif, tous types. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val favorites: Flow<List<PlaylistItem>> = sessionRepository.activeProfileId
        .flatMapLatest { id -> id?.let { playlistDao.getFavorites(it) } ?: flowOf(emptyList()) }

    fun getPersonalList(profileId: String): Flow<List<PlaylistItem>> = playlistDao.getPersonalList(profileId)

    suspend fun togglePersonalList(item: PlaylistItem) = playlistDao.setPersonalList(item.localId, !item.isPersonalList)

    //--- CORRESPONDANCES ---
    /**
     * Meilleure entrée du profil (l'actif par défaut) pour l'un des [titles] : d'abord une entrée
     * déjà liée à [tmdbId], sinon le meilleur score titre + année, la langue [lang] départageant.
     * Avec [strict], des années connues écartées de plus d'un an sont refusées. L'entrée trouvée
     * est liée à [tmdbId].
     */
    suspend fun findBestMatchByAnyTitle(
        tmdbType: StreamType,
        titles: List<String>,
        lang: String?,
        year: Int?,
        profileId: String? = null,
        tmdbId: Int? = null,
        strict: Boolean = false
    ): PlaylistItem? = withContext(Dispatchers.IO) {
        val pid = profileId ?: sessionRepository.activeProfile.first()?.id ?: return@withContext null
        val langue = lang ?: "FR"
        if (tmdbId != null) {
            playlistDao.getItemsByTmdbId(tmdbId, tmdbType).filter { it.profileId == pid }
                .maxByOrNull { playlistMatcher.languageScore(it.name, langue) }
                ?.let { return@withContext it }
        }
        val meilleur = candidats(tmdbType, titles, listOf(pid))
            .filter { tmdbId == null || it.tmdbId == null }
            .map { it to playlistMatcher.score(it.name, annee(it), titles, year, strict) }
            .filter { it.second > 0.0 }
            .maxWithOrNull(compareBy<Pair<PlaylistItem, Double>> { it.second }
                .thenBy { playlistMatcher.languageScore(it.first.name, langue) })
            ?.first ?: return@withContext null
        if (tmdbId == null) return@withContext meilleur
        playlistDao.setTmdbId(meilleur.localId, tmdbId)
        meilleur.copy(tmdbId = tmdbId)
    }

    suspend fun findMovieMatch(profileId: String, film: TmdbMovie): PlaylistItem? =
        findBestMatchByAnyTitle(
            StreamType.MOVIE, listOfNotNull(film.title, film.originalTitle).filter { it.isNotBlank() }, languePreferee(),
            film.releaseDate?.take(4)?.toIntOrNull(), profileId, film.id
        )

    suspend fun findSeriesMatch(profileId: String, serie: TmdbTv): PlaylistItem? =
        findBestMatchByAnyTitle(
            StreamType.SERIES, listOfNotNull(serie.name, serie.originalName).filter { it.isNotBlank() }, languePreferee(),
            serie.firstAirDate?.take(4)?.toIntOrNull(), profileId, serie.id
        )

    /** Entrées liées à une fiche TMDB, tous profils confondus. */
    suspend fun findAllByTmdbId(tmdbId: Int, streamType: StreamType): List<PlaylistItem> =
        playlistDao.getItemsByTmdbId(tmdbId, streamType)

    /** Autres sources du même contenu dans toutes les playlists : même fiche TMDB ou même titre. */
    suspend fun findAlternatives(tmdbId: Int?, name: List<String>, streamType: StreamType, excludeId: String?): List<PlaylistItem> =
        withContext(Dispatchers.IO) {
            val lies = tmdbId?.let { playlistDao.getItemsByTmdbId(it, streamType) }.orEmpty()
            val profils = sessionRepository.profiles.first().map { it.id }
            val memeTitre = candidats(streamType, name, profils)
                .filter { (tmdbId == null || it.tmdbId == null || it.tmdbId == tmdbId) && memeTitre(it, name, null) }
            (lies + memeTitre).distinctBy { it.localId }.filter { it.id != excludeId }
        }

    /** Autres versions d'un titre dans le profil actif, celles dans la [language] voulue d'abord. */
    suspend fun findAlternateSources(
        type: StreamType,
        title: String,
        excludeLocalId: Int,
        language: String,
        expectedYear: Int?,
        limit: Int
    ): List<PlaylistItem> = withContext(Dispatchers.IO) {
        val pid = sessionRepository.activeProfile.first()?.id ?: return@withContext emptyList()
        candidats(type, listOf(title), listOf(pid))
            .filter { it.localId != excludeLocalId && memeTitre(it, listOf(title), expectedYear) }
            .sortedByDescending { playlistMatcher.languageScore(it.name, language) }
            .take(limit)
    }

    // Entrées dont le nom contient le mot le plus long d'un des titres (LIKE), dans ces profils.
    private suspend fun candidats(type: StreamType, titres: List<String>, profils: List<String>): List<PlaylistItem> {
        val mots = titres.mapNotNull { titre ->
            MOTS.split(playlistMatcher.searchTitle(titre)).maxByOrNull { it.length }?.takeIf { it.isNotEmpty() }
        }.distinct()
        val trouves = LinkedHashMap<Int, PlaylistItem>()
        for (mot in mots) for (pid in profils) {
            playlistDao.searchByType(type, mot, LIMITE_CANDIDATS, pid).forEach { trouves[it.localId] = it }
        }
        return trouves.values.toList()
    }

    private fun annee(item: PlaylistItem): Int? = TitleCleaner.extractYear(item.releaseDate ?: item.name)

    // Même titre une fois nettoyé, et au plus un an d'écart quand les deux années sont connues.
    private fun memeTitre(item: PlaylistItem, titres: List<String>, annee: Int?): Boolean {
        val anneeItem = annee(item)
        return playlistMatcher.titleScore(item.name, titres) >= 1.0 &&
            (annee == null || anneeItem == null || abs(annee - anneeItem) <= 1)
    }

    private companion object {
        const val LIMITE_CANDIDATS = 200
        val MOTS = Regex("""[^\p{L}\p{N}]+""")
    }
}

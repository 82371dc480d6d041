package com.jalranor.powtv_mobile.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.playback.PlaybackProgress
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.trakt.TraktRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DetailsViewModel(
    private val sessionRepository: SessionRepository,
    private val traktRepository: TraktRepository,
) : ViewModel() {

    private val _item = MutableStateFlow<PlaylistItem?>(null)
    val item: StateFlow<PlaylistItem?> = _item

    /**
     * Progress is a 0..1 fraction: 30_000 ms of 120_000 ms gives 0.25. A zero duration gives 0,
     * and no saved progress gives null. Sharing stops 5 s after the last subscriber leaves.
     */
    val progress: StateFlow<Float?> = _item
        .flatMapLatest { current ->
            if (current == null) flowOf(null)
            else flowOf(
                progressRepository.getProgress(current.id)?.let { p ->
                    if (p.durationMs > 0) (p.positionMs.toFloat() / p.durationMs).coerceIn(0f, 1f) else 0f
                }
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val _tmdbTvId = MutableStateFlow<Int?>(null)

    private val _selectedSeason = MutableStateFlow(1)
    private val _episodes = MutableStateFlow<List<EpisodeUi>>(emptyList())
    private val _allEpisodes = MutableStateFlow<List<EpisodeUi>>(emptyList())
    private var sessionBaseUrl: String? = null
    private var sessionUsername: String? = null
    private var sessionPassword: String? = null

    private suspend fun appliquerIdentifiants(item: PlaylistItem) {
        // Le profil actif au moment d'ouvrir la fiche peut différer de celui d'origine
        // (l'utilisateur peut avoir switché de profil Powtv entre-temps). Les identifiants
        // doivent correspondre à la playlist de l'item, pas à la session courante.
        val profils = sessionRepository.activeProfile.first()
        // The item's own profile is used only when it names one other than the active profile. An
        // empty profileId or a matching id falls back to the active profile, which may be null.
        val profil = if (item.profileId.isNotEmpty() && item.profileId != profils?.id) {
            sessionRepository.profiles.first().find { it.id == item.profileId }
        } else profils
        // Null credentials clear all three fields, so buildEpisodeUrl returns null for this item.
        val identifiants = profil?.identifiantsXtream()
        sessionBaseUrl = identifiants?.baseUrl
        sessionUsername = identifiants?.username
        sessionPassword = identifiants?.password
        if (item.streamType == StreamType.SERIES && identifiants == null) {
            android.util.Log.w("DetailsVM", "série « ${item.name} » : aucune API Xtream pour sa playlist, pas d'épisodes à charger")
        }
    }

    private fun mergeWatchedProgress(eps: List<EpisodeUi>, local: List<PlaybackProgress>): List<EpisodeUi> {
        if (eps.isEmpty()) return eps
        // Rows without an episodeId cannot match an episode and are dropped. On duplicate ids the
        // last row wins.
        val byId = local.filter { it.episodeId != null }.associateBy { it.episodeId!! }
        // The Trakt cache is keyed by the item's tmdbId. No tmdbId or no entry gives an empty set.
        val cache = _item.value?.tmdbId?.let { traktRepository.watchedEpisodesByShow.value[it] }.orEmpty()
        return eps.map { ep ->
            val p = byId[ep.id]
            // An episode counts as watched if it is saved locally or cached from Trakt. Episodes
            // without a number can only be watched locally.
            val watched = (p?.watched == true) || (ep.episodeNum?.let { cache.contains(TraktRepository.EpisodeKey(ep.season, it)) } ?: false)
            val progress = when {
                // Watched forces full progress, overriding any partial position.
                watched -> 1f
                p != null && p.durationMs > 0 ->
                    (p.positionMs.toFloat() / p.durationMs).coerceIn(0f, 1f)
                else -> 0f
            }
            // An episode is copied only when something changed. Otherwise the same instance is
            // kept.
            if (ep.watched != watched || ep.progress != progress) {
                ep.copy(watched = watched, progress = progress)
            } else ep
        }
    }

    /** Marque/démarque un épisode comme vu depuis la fiche. */
    fun toggleEpisodeWatched(ep: EpisodeUi) {
        val serie = _item.value ?: return
        // The new state is derived from the episode passed in, not from the current lists.
        val nouvellevaleur = !ep.watched
        viewModelScope.launch {
            progressRepository.setEpisodeWatched(
                serieId = serie.id,
                episodeId = ep.id,
                season = ep.season,
                episodeNum = ep.episodeNum ?: 0,
                watched = nouvellevaleur,
            )
            // Both the season list and the full list are updated, so switching seasons later keeps
            // the change.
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
                if (nouvellevaleur)
                    // A missing episode number is sent as 0, the same value stored locally.
                    traktSync.markEpisodeWatched(serie.tmdbId, ep.season, ep.episodeNum ?: 0)
                else
                    traktSync.unmarkEpisodeWatched(serie.tmdbId, ep.season, ep.episodeNum ?: 0)
            }
        }
    }

    fun isTraktConfigured(): Boolean = traktRepository.isConfigured()

    val traktConnected: StateFlow<Boolean> = traktRepository.connected
    /**
     * Combining with connected re-runs the lookup whenever the connection state changes, even
     * though its value is ignored.
     */
    val traktWatched: StateFlow<Boolean> = _item
        .combine(traktRepository.connected) { item, _ -> item }
        .flatMapLatest { item ->
            if (item == null) flowOf(false)
            else traktRepository.isWatched(item.tmdbId, item.streamType == StreamType.MOVIE)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    val traktInWatchlist: StateFlow<Boolean> = _item
        .combine(traktRepository.connected) { item, _ -> item }
        .flatMapLatest { item ->
            if (item == null) flowOf(false)
            else traktRepository.isInWatchlist(item.tmdbId, item.streamType == StreamType.MOVIE)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    fun toggleTraktWatched() {
        val item = _item.value ?: return
        val tmdbId = item.tmdbId ?: return
        val isMovie = item.streamType == StreamType.MOVIE
        // The direction is fixed from the cached set at tap time, before the coroutine runs.
        val isCurrentlyWatched = traktRepository.watchedTmdbs.value.contains(tmdbId)
        viewModelScope.launch {
            if (isCurrentlyWatched) traktSync.unmarkWatched(tmdbId, isMovie)
            else traktSync.markWatched(tmdbId, isMovie)
        }
    }

    fun toggleTraktWatchlist() {
        val item = _item.value ?: return
        val tmdbId = item.tmdbId ?: return
        val isMovie = item.streamType == StreamType.MOVIE
        val isCurrentlyInWatchlist = traktRepository.watchlistTmdbs.value.contains(tmdbId)
        viewModelScope.launch {
            if (isCurrentlyInWatchlist) traktSync.removeFromWatchlist(tmdbId, isMovie)
            else traktSync.addToWatchlist(tmdbId, isMovie)
        }
    }

    fun selectSeason(season: Int) {
        // The local filter shows episodes at once. The TMDB result replaces them only when it is
        // non-null.
        _selectedSeason.value = season
        // Filtre d'abord depuis le cache local (instantané)
        _episodes.value = _allEpisodes.value.filter { it.season == season }
        // Puis enrichit la saison via TMDB si connu
        val tvId = _tmdbTvId.value ?: return
        viewModelScope.launch {
            tmdbEnricher.enrichirSaison(tvId, season, _allEpisodes)?.let {
                _episodes.value = it
            }
        }
    }

    fun toggleFavorite() {
        // The item is read inside the coroutine, and a null item does nothing.
        viewModelScope.launch { favoriteRepository.toggleFavorite(_item.value ?: return@launch) }
    }

    fun buildEpisodeUrl(episode: EpisodeUi): String? {
        // Any missing credential gives null rather than a partial URL.
        val baseUrl = sessionBaseUrl ?: return null
        val username = sessionUsername ?: return null
        val password = sessionPassword ?: return null
        // The extension defaults to mp4. A base without a trailing slash gets one, so id 42 gives
        // ".../series/<user>/<pass>/42.mp4".
        val ext = episode.containerExtension ?: "mp4"
        return "${formatUrl(baseUrl)}series/$username/$password/${episode.id}.$ext"
    }

    private fun formatUrl(url: String): String = if (url.endsWith("/")) url else "$url/"

    private fun tmdbNeeds(item: PlaylistItem): TmdbNeeds {
        val plotManquant = item.plot.isNullOrBlank()
        val imageManquante = item.backdropUrl.isNullOrBlank() && item.logoUrl.isNullOrBlank()
        // The second flag is always true.
        return TmdbNeeds(plotManquant || imageManquante, true)
    }

    private fun coherentByTmdb(list: List<PlaylistItem>, targetTmdb: Int?): List<PlaylistItem> {
        if (targetTmdb == null) return list
        // Items without a tmdbId are kept, since they cannot be ruled out.
        return list.filter { it.tmdbId == null || it.tmdbId == targetTmdb }
    }

    private fun coherentByYear(list: List<PlaylistItem>, targetYear: Int?): List<PlaylistItem> {
        if (targetYear == null) return list
        return list.filter {
            val year = extractYear(it.releaseDate ?: it.name)
            // The year is read from releaseDate, else from the name. A target of 2010 keeps
            // 2009–2011, and items with no parsable year are kept.
            year == null || kotlin.math.abs(year - targetYear) <= 1
        }
    }

    private suspend fun refreshAlternates(current: PlaylistItem): Unit = withContext(Dispatchers.IO) {
        // The item's name is the only title candidate here.
        refreshAlternates(current, listOf(current.name))
    }

    /**
     * Cherche les sources de remplacement pour l'item donné.
     * - Matching par tmdbId depuis la DB
     * - Si tmdbId absent, résout via TMDB search
     * - Filtre cohérence par année (±1 an)
     */
    private suspend fun refreshAlternates(current: PlaylistItem, titleCandidates: List<String>, resolvedTmdbId: Int? = null) = withContext(Dispatchers.IO) {
        // A resolved id that differs from the item's own switches to the cross-profile search.
        if (resolvedTmdbId != null && resolvedTmdbId != current.tmdbId) {
            refreshCrossProfileAlternates(current, titleCandidates, extractYear(current.releaseDate ?: current.name), resolvedTmdbId)
            return@withContext
        }

        val tmdbId = current.tmdbId

        val raw = if (tmdbId != null) {
            playlistRepository.findAllByTmdbId(tmdbId, current.streamType).filter { it.id != current.id }
        } else {
            val isMovie = current.streamType == StreamType.MOVIE
            val candidates = buildTitleCandidates(titleCandidates)
            var found: TmdbResultDto? = null
            // Candidates are tried in order, skipping blanks and stopping at the first hit. Only
            // the first result of each query is used.
            for (q in candidates) {
                if (q.isBlank()) continue
                found = if (isMovie) tmdbRepository.searchMovie(q)?.firstOrNull()
                        else tmdbRepository.searchTv(q)?.firstOrNull()
                if (found != null) break
            }
            // With no TMDB match, _alternates keeps its previous value.
            val r = found ?: return@withContext
            playlistRepository.findAllByTmdbId(r.id, current.streamType).filter { it.id != current.id }
        }

        val year = extractYear(current.releaseDate ?: current.name)
        // distinctBy keeps the first item per id. An empty or unknown profileId gives a null
        // profile name.
        _alternates.value = coherentByYear(raw, year).distinctBy { it.id }.map { alt ->
            val name = alt.profileId.takeIf { it.isNotEmpty() }
                ?.let { profileId -> sessionRepository.profiles.first().find { it.id == profileId }?.name }
            AlternateSource(alt, name)
        }
    }

    /**
     * Cherche les alternatives sur l'ensemble des profils et playlists, par `tmdbId`
     * et variantes de titre, puis filtre par `year`.
     */
    private suspend fun refreshCrossProfileAlternates(
        current: PlaylistItem,
        titleCandidates: List<String>,
        year: Int?,
        resolvedTmdbId: Int? = null,
    ) = withContext(Dispatchers.IO) {
        // The resolved id takes precedence over the item's own tmdbId.
        val tmdbId = resolvedTmdbId ?: current.tmdbId

        val morphicNameVariants = buildTitleCandidates(titleCandidates)

        Log.d(
            "DetailsVM", "refreshCrossProfile tmdbId=$tmdbId year=$year candidatesNames=$morphicNameVariants"
        )

        val raw = playlistRepository.findAlternatives(
            tmdbId = tmdbId,
            name = morphicNameVariants,
            streamType = current.streamType,
            excludeId = current.id
        )

        _alternates.value = coherentByYear(raw, year)
            .distinctBy { it.id }
            .map { alt ->
                val name = alt.profileId.takeIf { it.isNotEmpty() }
                    ?.let { profileId ->
                        sessionRepository.profiles.first()
                            .find { it.id == profileId }?.name
                    }
                AlternateSource(alt, name)
            }
    }

    /** Charge les épisodes d'une série depuis l'API Xtream de sa playlist. */
    private suspend fun loadXtreamExtras(
        playerApiUrl: String,
        username: String,
        password: String,
        baseItem: PlaylistItem,
    ) = withContext(Dispatchers.IO) {
        // Non-series items leave the episode lists untouched.
        if (baseItem.streamType != StreamType.SERIES) return@withContext
        val episodes = playlistRepository.getSeriesEpisodes(playerApiUrl, username, password, baseItem.id)
        _allEpisodes.value = episodes
        // Episodes are filtered by the currently selected season, which starts at 1.
        _episodes.value = episodes.filter { it.season == _selectedSeason.value }
    }
}

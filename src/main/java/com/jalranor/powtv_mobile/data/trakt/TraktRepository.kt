/*
 * Keeps the user's Trakt state in memory as StateFlows: watched movie and show TMDB ids, watched
 * episodes per show, and the watchlist. Each write goes through escribir, which queues it in the
 * outbox, applies it locally at once, and then tries to send the whole queue. sync first sends
 * that queue and, only if it empties, reloads just the lists whose last_activities timestamps
 * changed. One Mutex serializes sync, writes, disconnect and the local part of a scrobble. Without
 * a stored token, most calls return without doing anything.
 */
package com.jalranor.powtv_mobile.data.trakt

import android.util.Log
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

/**
 * Cuenta Trakt : conexion por codigo de dispositivo, vistos, watchlist, progreso de reproduccion
 * y scrobble. Las escrituras pasan por [TraktOutboxRepository] y se aplican en local al momento.
 */
@Singleton
class TraktRepository @Inject constructor(
    private val api: TraktApiService,
    private val settingsRepository: SettingsRepository,
    private val outbox: TraktOutboxRepository,
) {
    /**
     * This key lives inside sets, so a data class gives it equality by season and number.
     */
    data class EpisodeKey(val season: Int, val number: Int)

    /**
     * Runs the collection behind connected for the whole life of the singleton.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards peliculas, actividades, the state flows and the outbox sequence across suspending
     * calls.
     */
    private val verrou = Mutex()

    /**
     * Starts collecting at construction and reads false until the token flow first emits, so
     * isConfigured can briefly report false at startup.
     */
    val connected: StateFlow<Boolean> =
        isConnectedFlow().stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * Watched movie ids. They are merged with the show keys into watchedTmdbs and are not exposed
     * on their own.
     */
    private var peliculas: Set<Int> = emptySet()
    private val _watchedTmdbs = MutableStateFlow<Set<Int>>(emptySet())
    /** Peliculas y series vistas (ids TMDB). */
    val watchedTmdbs: StateFlow<Set<Int>> = _watchedTmdbs.asStateFlow()

    /**
     * A show is a key once any of its episodes is watched, or with an empty set when the show was
     * marked watched as a whole.
     */
    private val _watchedEpisodesByShow = MutableStateFlow<Map<Int, Set<EpisodeKey>>>(emptyMap())
    val watchedEpisodesByShow: StateFlow<Map<Int, Set<EpisodeKey>>> = _watchedEpisodesByShow.asStateFlow()

    private val _watchlist = MutableStateFlow<List<TraktItem>>(emptyList())
    val watchlist: StateFlow<List<TraktItem>> = _watchlist.asStateFlow()
    /**
     * Always derived from the watchlist inside ponerWatchlist, so the two never diverge.
     */
    private val _watchlistTmdbs = MutableStateFlow<Set<Int>>(emptySet())
    val watchlistTmdbs: StateFlow<Set<Int>> = _watchlistTmdbs.asStateFlow()

    // Ultimas actividades vistas : sync solo recarga lo que cambio desde entonces.
    private var actividades: TraktLastActivities? = null

    fun isConnectedFlow(): Flow<Boolean> = settingsRepository.traktToken.map { it != null }

    /**
     * Reads the cached value instead of suspending on the token.
     */
    fun isConfigured(): Boolean = connected.value

    fun getWatchedTmdbs(): Flow<Set<Int>> = watchedTmdbs

    fun getWatchlistTmdbs(): Flow<Set<Int>> = watchlistTmdbs

    //--- CONEXION ---
    suspend fun requestDeviceCode(): TraktDeviceCode =
        api.deviceCode(mapOf("client_id" to TraktApiService.CLIENT_ID))

    /** Consulta el token al ritmo pedido hasta que llega (true) o el codigo ya no vale (false). */
    suspend fun pollDeviceToken(code: TraktDeviceCode): Boolean {
        // The deadline comes from expiresIn. For example, 600 s gives now plus 600000 ms.
        val fin = System.currentTimeMillis() + code.expiresIn * 1000L
        // Raised to at least 1 s, so an interval of 0 still polls every 1000 ms.
        var intervalo = code.interval.coerceAtLeast(1) * 1000L
        val cuerpo = mapOf(
            "code" to code.deviceCode,
            "client_id" to TraktApiService.CLIENT_ID,
            "client_secret" to TraktApiService.CLIENT_SECRET,
        )
        // The delay comes before each request, so the first poll waits a full interval.
        while (System.currentTimeMillis() < fin) {
            delay(intervalo)
            // Returns a Response, so pending states do not throw. userSettings below does throw on
            // an error status, and that reaches the caller.
            val r = api.deviceToken(cuerpo)
            val token = r.body()?.accessToken
            when {
                r.isSuccessful && token != null -> {
                    // The username may be null if the user object lacks it. The session is saved
                    // either way.
                    val usuario = api.userSettings("Bearer $token")
                        .getAsJsonObject("user")?.get("username")?.asString
                    settingsRepository.setTraktSession(token, usuario)
                    return true
                }
                // 400 means authorization is still pending, so polling continues at the same pace.
                r.code() == 400 -> Unit
                // Each 429 adds one second for the rest of the loop. For example, 5 s becomes 6 s,
                // then 7 s.
                r.code() == 429 -> intervalo += 1000L
                else -> return false
            }
        }
        // The code expired before the user confirmed it.
        return false
    }

    /**
     * Running under the lock stops a sync or write in progress from refilling state after it is
     * cleared. Clearing the outbox keeps one account's queued writes from reaching the next
     * account.
     */
    suspend fun disconnect() = verrou.withLock {
        settingsRepository.setTraktSession(null, null)
        outbox.clear()
        actividades = null
        peliculas = emptySet()
        _watchedEpisodesByShow.value = emptyMap()
        _watchedTmdbs.value = emptySet()
        // ponerWatchlist empties both the list and its id set.
        ponerWatchlist(emptyList())
    }

    //--- SINCRONIZACION ---
    /** Envia la cola y recarga de Trakt lo que cambio ; sin conexion no hace nada mas. */
    suspend fun sync() = verrou.withLock {
        // With no token, the method returns without logging anything.
        val auth = autorizacion() ?: return@withLock
        try {
            // While entries remain queued, nothing is reloaded, so server lists cannot overwrite
            // local changes that have not been sent yet.
            if (!enviarPendientes(auth)) return@withLock
            val nuevas = api.lastActivities(auth)
            val antes = actividades
            // On the first sync, actividades is null and everything is reloaded. After that,
            // movies reload only when movies.watchedAt changed.
            if (antes == null || nuevas.movies?.watchedAt != antes.movies?.watchedAt) {
                peliculas = api.watchedMovies(auth).mapNotNull { it.movie?.ids?.tmdb }.toSet()
            }
            if (antes == null || nuevas.episodes?.watchedAt != antes.episodes?.watchedAt) {
                // Builds show id to episode set. For example, show 1399 with season 1 episodes 1
                // and 2 gives 1399 to {(1,1),(1,2)}.
                _watchedEpisodesByShow.value = api.watchedShows(auth).mapNotNull { e ->
                    val id = e.show?.ids?.tmdb ?: return@mapNotNull null
                    id to e.seasons.orEmpty().flatMap { s ->
                        s.episodes.orEmpty().map { EpisodeKey(s.number, it.number) }
                    }.toSet()
                }.toMap()
            }
            // Recomputed on every successful pass, even when neither list was reloaded.
            _watchedTmdbs.value = peliculas + _watchedEpisodesByShow.value.keys
            // Reloaded when the movie or the show watchlist timestamp changed.
            if (antes == null || nuevas.movies?.watchlistedAt != antes.movies?.watchlistedAt ||
                nuevas.shows?.watchlistedAt != antes.shows?.watchlistedAt
            ) {
                ponerWatchlist(api.watchlist(auth))
            }
            // Stored only after every reload succeeds. On an exception the old value stays, so the
            // next sync retries those reloads.
            actividades = nuevas
        } catch (e: IOException) {
            Log.w(TAG, "sync: ${e.message}")
        } catch (e: HttpException) {
            Log.w(TAG, "sync: HTTP ${e.code()}")
        }
    }

    /** Historial, lo mas reciente primero. */
    suspend fun getHistory(limit: Int = 50): List<TraktItem> =
        autorizacion()?.let { api.history(it, limit) }.orEmpty()

    /** Reproducciones a medias, para reanudar. */
    suspend fun getPlaybackProgress(): List<TraktItem> =
        autorizacion()?.let { api.playback(it) }.orEmpty()

    //--- ESCRITURAS ---
    suspend fun markWatched(tmdbId: Int, isMovie: Boolean) =
        escribir(TraktOutboxEntry(TraktOutboxAction.MARK_WATCHED, tmdbId, isMovie))

    suspend fun unmarkWatched(tmdbId: Int, isMovie: Boolean) =
        escribir(TraktOutboxEntry(TraktOutboxAction.UNMARK_WATCHED, tmdbId, isMovie))

    suspend fun addToWatchlist(tmdbId: Int, isMovie: Boolean) =
        escribir(TraktOutboxEntry(TraktOutboxAction.ADD_WATCHLIST, tmdbId, isMovie))

    suspend fun removeFromWatchlist(tmdbId: Int, isMovie: Boolean) =
        escribir(TraktOutboxEntry(TraktOutboxAction.REMOVE_WATCHLIST, tmdbId, isMovie))

    suspend fun markEpisodeWatched(showTmdbId: Int, season: Int, number: Int) =
        escribir(TraktOutboxEntry(TraktOutboxAction.MARK_EPISODE_WATCHED, showTmdbId, false, season, number))

    suspend fun unmarkEpisodeWatched(showTmdbId: Int, season: Int, number: Int) =
        escribir(TraktOutboxEntry(TraktOutboxAction.UNMARK_EPISODE_WATCHED, showTmdbId, false, season, number))

    /**
     * With no token, the entry is neither queued nor applied.
     */
    private suspend fun escribir(entry: TraktOutboxEntry) = verrou.withLock {
        val auth = autorizacion() ?: return@withLock
        // Queued before sending. add drops any pending entry for the same content from the same
        // action pair, so only the latest intent is kept.
        outbox.add(entry)
        // The local change is applied whether or not sending succeeds.
        aplicar(entry)
        try {
            // The result is ignored, and anything left in the queue waits for the next sync or
            // write.
            enviarPendientes(auth)
        } catch (e: IOException) {
            Log.w(TAG, "${entry.action} en espera: ${e.message}")
        }
    }

    /** Envia la cola en orden ; false si queda algo (servidor caido). */
    private suspend fun enviarPendientes(auth: String): Boolean {
        // Reads the queue once and sends the entries in insertion order.
        for (e in outbox.pending()) {
            // This when is used as a value, so it must cover every TraktOutboxAction, and a new
            // action needs a branch here.
            val lista = when (e.action) {
                TraktOutboxAction.MARK_WATCHED, TraktOutboxAction.MARK_EPISODE_WATCHED -> "history"
                TraktOutboxAction.UNMARK_WATCHED, TraktOutboxAction.UNMARK_EPISODE_WATCHED -> "history/remove"
                TraktOutboxAction.ADD_WATCHLIST -> "watchlist"
                TraktOutboxAction.REMOVE_WATCHLIST -> "watchlist/remove"
                TraktOutboxAction.RATE -> "ratings"
                TraktOutboxAction.REMOVE_RATING -> "ratings/remove"
            }
            // An episode entry becomes a single season holding a single episode. For example, show
            // 1399 S2E3 gives ids.tmdb 1399 with season 2, episode 3.
            val media = TraktMedia(
                TraktIds(e.tmdbId),
                if (e.season == null) null
                else listOf(TraktSeason(e.season, listOf(TraktEpisode(number = e.number ?: 0)))),
            )
            // isMovie picks the movies or the shows key of the body.
            val cuerpo = if (e.isMovie) TraktSyncBody(movies = listOf(media)) else TraktSyncBody(shows = listOf(media))
            val codigo = api.send(auth, lista, cuerpo).code()
            // 5xx, 401 y 429 se reintentan ; otro error no cambiara : se abandona.
            if (codigo >= 500 || codigo == 401 || codigo == 429) return false
            // A success or any other error, such as 400 or 404, removes the entry.
            outbox.remove(e)
        }
        return true
    }

    /**
     * Mirrors one entry in the in-memory state. Callers hold verrou.
     */
    private fun aplicar(e: TraktOutboxEntry) {
        // Only used by the episode actions. Other actions get zeros here that are never read.
        val episodio = EpisodeKey(e.season ?: 0, e.number ?: 0)
        val series = _watchedEpisodesByShow.value
        when (e.action) {
            // Marking a whole show keeps the episodes it already has, or an empty set, so the show
            // appears as watched.
            TraktOutboxAction.MARK_WATCHED ->
                if (e.isMovie) peliculas = peliculas + e.tmdbId
                else _watchedEpisodesByShow.value = series + (e.tmdbId to series[e.tmdbId].orEmpty())
            // Unmarking a show drops all of its episodes locally.
            TraktOutboxAction.UNMARK_WATCHED ->
                if (e.isMovie) peliculas = peliculas - e.tmdbId
                else _watchedEpisodesByShow.value = series - e.tmdbId
            TraktOutboxAction.MARK_EPISODE_WATCHED ->
                _watchedEpisodesByShow.value = series + (e.tmdbId to series[e.tmdbId].orEmpty() + episodio)
            // Removing a show's last episode also removes the show. For example, {(1,1)} minus
            // (1,1) leaves an empty set, so the key goes.
            TraktOutboxAction.UNMARK_EPISODE_WATCHED -> {
                val quedan = series[e.tmdbId].orEmpty() - episodio
                _watchedEpisodesByShow.value =
                    if (quedan.isEmpty()) series - e.tmdbId else series + (e.tmdbId to quedan)
            }
            // The added item carries only a type and a TMDB id.
            TraktOutboxAction.ADD_WATCHLIST -> {
                val media = TraktMedia(TraktIds(e.tmdbId))
                ponerWatchlist(_watchlist.value + if (e.isMovie) TraktItem(type = "movie", movie = media) else TraktItem(type = "show", show = media))
            }
            // Matches on the id and on the kind, so a movie and a show that share a TMDB id stay
            // distinct.
            TraktOutboxAction.REMOVE_WATCHLIST ->
                ponerWatchlist(_watchlist.value.filterNot { it.tmdbId() == e.tmdbId && (it.movie != null) == e.isMovie })
            // Ratings have no local state to update.
            TraktOutboxAction.RATE, TraktOutboxAction.REMOVE_RATING -> Unit
        }
        // Recomputed after every action so watchedTmdbs follows both sources.
        _watchedTmdbs.value = peliculas + _watchedEpisodesByShow.value.keys
    }

    private fun ponerWatchlist(lista: List<TraktItem>) {
        _watchlist.value = lista
        _watchlistTmdbs.value = lista.mapNotNull { it.tmdbId() }.toSet()
    }

    /**
     * The movie's id is used first, then the show's.
     */
    private fun TraktItem.tmdbId(): Int? = (movie ?: show)?.ids?.tmdb

    //--- SCROBBLE ---
    suspend fun scrobbleStart(target: ScrobbleTarget, progress: Float) = scrobble("start", target, progress)

    suspend fun scrobblePause(target: ScrobbleTarget, progress: Float) = scrobble("pause", target, progress)

    /** Trakt pasa al historial lo parado desde el 80 % ; antes queda como pausa. */
    suspend fun scrobbleStop(target: ScrobbleTarget, progress: Float) = scrobble("stop", target, progress)

    /**
     * When the scrobble setting is off or there is no token, nothing is sent.
     */
    private suspend fun scrobble(paso: String, target: ScrobbleTarget, progress: Float) {
        if (!settingsRepository.traktScrobble.first()) return
        val auth = autorizacion() ?: return
        val cuerpo = when (target) {
            is ScrobbleTarget.Movie -> TraktItem(movie = TraktMedia(TraktIds(target.tmdbId)), progress = progress)
            is ScrobbleTarget.Episode -> TraktItem(
                show = TraktMedia(TraktIds(target.showTmdbId)),
                episode = TraktEpisode(target.season, target.number),
                progress = progress,
            )
        }
        try {
            // Only an answer of "scrobble" means Trakt recorded the item as watched. Other answers
            // leave local state as it is.
            if (api.scrobble(auth, paso, cuerpo).action != "scrobble") return
            // Ya en el historial de Trakt : se refleja en local sin esperar a sync.
            val visto = when (target) {
                is ScrobbleTarget.Movie -> TraktOutboxEntry(TraktOutboxAction.MARK_WATCHED, target.tmdbId, true)
                is ScrobbleTarget.Episode -> TraktOutboxEntry(
                    TraktOutboxAction.MARK_EPISODE_WATCHED, target.showTmdbId, false, target.season, target.number,
                )
            }
            // Applied directly instead of through the outbox, since Trakt already has it. Only
            // this update takes the lock, not the network call.
            verrou.withLock { aplicar(visto) }
        } catch (e: IOException) {
            // Network and HTTP errors are only logged, and the scrobble is not retried.
            Log.w(TAG, "scrobble $paso: ${e.message}")
        } catch (e: HttpException) {
            Log.w(TAG, "scrobble $paso: HTTP ${e.code()}")
        }
    }

    /**
     * The stored token prefixed for the Authorization header, or null when disconnected.
     */
    private suspend fun autorizacion(): String? = settingsRepository.traktToken.first()?.let { "Bearer $it" }

    private companion object {
        const val TAG = "TraktRepository"
    }
}

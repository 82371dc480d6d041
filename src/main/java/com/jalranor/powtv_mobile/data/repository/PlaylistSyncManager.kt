/*
 * Imports IPTV catalogues into the local database for one profile, from M3U playlists or from
 * Xtream panel JSON endpoints, and writes them differentially so that favourites, personal lists
 * and TMDb links survive a refresh. loadM3U holds importGate for its whole run and may return
 * early on a schedule or ETag check. It tries the panel API when the URL is a get.php link, and
 * otherwise streams each M3U source through the parser into a DifferentialWriter, then deletes
 * stale rows and rebuilds the full-text index. syncXtream fetches the three category lists in
 * parallel, then runs importOneType and importXtreamStreams per stream type, and may hand the
 * remaining types to a background job on syncScope. Foreground and background imports share the
 * importDepth counter, which drives isImporting and pauses or re-queues the EPG worker.
 */
package com.jalranor.powtv_mobile.data.repository

import android.content.Context
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.jalranor.powtv_mobile.data.api.XtreamApiService
import com.jalranor.powtv_mobile.data.epg.EpgSyncWorker
import com.jalranor.powtv_mobile.data.local.AppDatabase
import com.jalranor.powtv_mobile.data.local.ItemIdentity
import com.jalranor.powtv_mobile.data.local.PlaylistDao
import com.jalranor.powtv_mobile.data.model.ImportProgress
import com.jalranor.powtv_mobile.data.model.ImportStage
import com.jalranor.powtv_mobile.data.model.M3uSource
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.model.XtreamCategory
import com.jalranor.powtv_mobile.data.model.XtreamEpisode
import com.jalranor.powtv_mobile.data.model.XtreamSeriesInfoResponse
import com.jalranor.powtv_mobile.data.model.XtreamStream
import com.jalranor.powtv_mobile.data.model.XtreamVodInfoResponse
import com.jalranor.powtv_mobile.data.model.identifiantsXtreamDepuisGetPhp
import com.jalranor.powtv_mobile.data.model.sanitizedForDb
import com.jalranor.powtv_mobile.data.parser.M3UParser
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.util.CauseEchecPlaylist
import com.jalranor.powtv_mobile.util.EchecPlaylistException
import com.jalranor.powtv_mobile.util.causeDepuisCodeHttp
import com.jalranor.powtv_mobile.util.versEchecPlaylist
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlin.math.exp
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A singleton, so the import depth, the background job and the series cache are shared by every
 * caller. The "standard" client serves the Xtream JSON calls, and the "media" client serves the
 * M3U downloads and the ETag HEAD check.
 */
@Singleton
class PlaylistSyncManager @Inject constructor(
    internal val apiService: XtreamApiService,
    @Named("standard") private val okHttpClient: OkHttpClient,
    @Named("media") private val mediaOkHttpClient: OkHttpClient,
    private val appDatabase: AppDatabase,
    internal val playlistDao: PlaylistDao,
    private val gson: Gson,
    internal val settingsRepository: SettingsRepository,
    private val sessionRepository: SessionRepository,
    @ApplicationContext internal val context: Context
) {
    /**
     * Suivi des imports en cours, exposé aux observateurs via [isImporting].
     */
    private val _isImporting = MutableStateFlow(false)
    /**
     * Stays true while importDepth is above zero. It is set by importStarted and cleared only when
     * the last overlapping import finishes.
     */
    val isImporting: StateFlow<Boolean> = _isImporting.asStateFlow()
    /**
     * Counts overlapping imports. A tablet run of syncXtream adds one. A TV run adds a second for
     * its background job, which outlives the foreground call.
     */
    private val importDepth = AtomicInteger(0)
    private val activeImportProfiles = Collections.synchronizedSet(HashSet<String>())
    // Sérialise les imports : un seul import à la fois.
    internal val importGate = Mutex()

    // Cache borné des infos de séries, l'entrée la moins récemment utilisée est évincée en premier.
    internal val seriesInfoCache: MutableMap<String, XtreamSeriesInfoResponse> = Collections.synchronizedMap(
        object : LinkedHashMap<String, XtreamSeriesInfoResponse>(16, 0.75f, true) {
            // With access order enabled, each get or put moves the key to the tail. Returning true
            // here removes the head, so the 31st distinct series evicts the one read least
            // recently. The synchronized wrapper matters because even a read reorders this map.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, XtreamSeriesInfoResponse>?): Boolean =
                size > MAX_SERIES_CACHE
        }
    )

    /**
     * Only the transition from 0 to 1 pauses the EPG worker. Nested starts only raise the counter
     * and set the flag again.
     */
    private fun importStarted() {
        if (importDepth.incrementAndGet() == 1) EpgSyncWorker.suspendre(context)
        _isImporting.value = true
    }

    /**
     * Resetting to 0 keeps the counter from going negative if finishes outnumber starts. With a
     * foreground and a background import, the first finish takes the depth from 2 to 1 and does
     * nothing else. The second takes it to 0, clears isImporting and queues the EPG sync again.
     */
    private fun importFinished() {
        if (importDepth.decrementAndGet() <= 0) {
            importDepth.set(0)
            _isImporting.value = false
            // Relance la synchro EPG une fois le dernier import terminé.
            EpgSyncWorker.enqueue(context, null, false, 30L)
        }
    }

    /**
     * Returns the profile's update interval in hours. A missing profile, a null interval or a
     * failed read all give 24.
     */
    private suspend fun updateIntervalHoursFor(pid: String): Int =
        runCatching {
            sessionRepository.getProfiles().first().firstOrNull { it.id == pid }?.updateInterval
        }.getOrNull() ?: 24

    /**
     * Stamps lastUpdate on the matching profile. The return inside the inline runCatching leaves
     * the whole function, so an unknown profile is not written, and any failure is swallowed.
     */
    private suspend fun markProfileRefreshed(pid: String) {
        runCatching {
            val profile = sessionRepository.getProfiles().first().firstOrNull { it.id == pid } ?: return
            sessionRepository.updateProfile(profile.copy(lastUpdate = System.currentTimeMillis()))
        }
    }

    /**
     * The job launched by syncXtream for the types left to the background, and the profile it
     * serves. The two methods that check whether a background import is running and that wait for
     * it read both fields.
     */
    private var bgImportJob: Job? = null
    private var bgImportProfileId: String? = null
    private val m3uParser = M3UParser()
    /**
     * SupervisorJob keeps a failed background import from cancelling the scope, so later imports
     * can still launch. Jobs here are not tied to the caller's coroutine and keep running after it
     * returns.
     */
    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The SQLite FTS 'rebuild' command regenerates the whole search index from its content table.
     * A failure is only logged, so the import still succeeds. The timing line is written in both
     * cases.
     */
    private fun rebuildSearchIndex() {
        val t0 = SystemClock.elapsedRealtime()
        runCatching {
            appDatabase.openHelper.writableDatabase
                .execSQL("INSERT INTO `playlist_items_fts`(`playlist_items_fts`) VALUES('rebuild')")
        }.onFailure { Log.w("PlaylistSyncManager", "FTS rebuild échoué: ${it.message}") }
        // Durée de reconstruction de l'index FTS.
        Log.i("MesureImport", "index de recherche reconstruit en ${SystemClock.elapsedRealtime() - t0} ms")
    }

    /**
     * Ranks duplicate rows by the user state they hold. A favourite (4) outranks a personal-list
     * row with a TMDb link (2 + 1 = 3), and a personal-list row (2) outranks a TMDb link alone
     * (1).
     */
    private fun identityScore(i: ItemIdentity): Int =
        (if (i.isFavorite) 4 else 0) +
            (if (i.isPersonalList) 2 else 0) +
            (if (i.tmdbId != null) 1 else 0)

    // Empreinte des champs fournis par le portail : hash djb2 sur 64 bits, rendu en base 36.
    private fun providerFingerprint(item: PlaylistItem): String {
        val sb = StringBuilder(192)
        sb.append(item.name).append('\u0001')
            .append(item.streamUrl).append('\u0001')
            .append(item.logoUrl ?: "").append('\u0001')
            .append(item.groupTitle ?: "").append('\u0001')
            .append(item.streamType).append('\u0001')
            .append(item.rating ?: 0.0).append('\u0001')
            .append(item.added ?: -1L).append('\u0001')
            .append(item.categoryId ?: "").append('\u0001')
            .append(item.language ?: "").append('\u0001')
            .append(item.releaseDate ?: "").append('\u0001')
            .append(item.tvArchive).append('\u0001')
            .append(item.tvArchiveDuration).append('\u0001')
            .append(item.drmLicenseType ?: "").append('\u0001')
            .append(item.drmLicenseKey ?: "")
        // L'id EPG n'entre dans l'empreinte que s'il existe.
        item.epgChannelId?.let { sb.append("\u0001epg:").append(it) }
        // djb2 computes h = h × 33 + code for each character and lets the Long wrap on overflow.
        // Printing it unsigned in base 36 avoids a minus sign. The seed 5381 alone would print as
        // "45h".
        var h = 5381L
        for (c in sb) h = (h shl 5) + h + c.code
        return java.lang.Long.toUnsignedString(h, 36)
    }

    /**
     * Returns the active profile's id, or an empty string when no profile is active.
     */
    private suspend fun getProfileId(): String {
        return sessionRepository.getActiveProfile().first()?.id ?: ""
    }

    /**
     * Always returns success with an empty list, since the rows go straight to the database. It
     * returns failure only when nothing is cached for the profile and either no entry could be
     * downloaded or an exception was thrown. onClearCache and the FINISHED progress event fire
     * only after a full M3U import. The panel path leaves those calls to loginXtreamLocked.
     */
    suspend fun loadM3U(
        url: String,
        profileId: String? = null,
        forceRefresh: Boolean = false,
        onProgress: ((ImportProgress) -> Unit)? = null,
        onClearCache: (() -> Unit)? = null
    ): Result<List<PlaylistItem>> = withContext(Dispatchers.IO) {
        // The lock is taken before the try blocks, so the outer finally unlocks only a mutex this
        // call actually holds. Imports that lock importGate run one after another.
        importGate.lock()
        // Set just after importStarted. The early returns above that point then never call
        // importFinished, which keeps importDepth balanced.
        var importing = false
        try {
            try {
                val mainPid = profileId ?: getProfileId()
                // An example of a scheduled skip: an interval of 24 h gives 86,400,000 ms. If the
                // last import was 10 h ago, the URL is unchanged and the rows have group titles,
                // the method returns at once without any network call.
                if (!forceRefresh) {
                    val lastUrl = settingsRepository.getLastImportUrl(mainPid)
                    val lastTs = settingsRepository.getLastImportTimestamp(mainPid)
                    val updateInterval = updateIntervalHoursFor(mainPid) * 60 * 60 * 1000L
                    val isExpired = (System.currentTimeMillis() - lastTs) >= updateInterval
                    // Group titles are counted only when rows exist. A profile with rows but no
                    // group title never qualifies for a skip, so such a catalogue is downloaded
                    // again on every scheduled run.
                    val groupedCount = if (playlistDao.countItems(mainPid) > 0) {
                        playlistDao.countItemsWithGroupTitle(mainPid)
                    } else 0
                    val canSkipSchedule = groupedCount != 0
                    if (canSkipSchedule && !isExpired && lastUrl == url) {
                        return@withContext Result.success(emptyList())
                    }
                    // Planifié : tester si la liste a changé côté serveur (ETag).
                    // Réponse 304 → inutile de re-télécharger.
                    if (canSkipSchedule && lastUrl == url) {
                        val lastEtag = settingsRepository.getLastImportEtag(mainPid)
                        if (lastEtag != null) {
                            val notModified = runCatching {
                                mediaOkHttpClient.newCall(
                                    Request.Builder()
                                        .url(url)
                                        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                                        .header("If-None-Match", lastEtag)
                                        .head()
                                        .build()
                                ).execute().use { it.code == 304 }
                            }.getOrDefault(false)
                            // On 304 the timestamp is refreshed, so the next interval is counted
                            // from now even though no data was read.
                            if (notModified) {
                                settingsRepository.setLastImportTimestamp(mainPid, System.currentTimeMillis())
                                markProfileRefreshed(mainPid)
                                return@withContext Result.success(emptyList())
                            }
                        }
                    }
                }
                // If this read fails, mainProfile is null. The main source then takes the default
                // name and no extra sources are imported.
                val mainProfile = runCatching {
                    sessionRepository.getProfiles().first().firstOrNull { it.id == mainPid }
                }.getOrNull()
                val mainName = mainProfile?.name?.takeIf { it.isNotBlank() } ?: "Source principale"
                // Sources additionnelles du profil actif, importées en plus de la principale.
                val extraSources = mainProfile?.extraM3uSources.orEmpty().filter { it.url.isNotBlank() }
                val multi = extraSources.isNotEmpty()
                // The main source is tagged with the profile name only when extra sources exist. A
                // single-source import passes a null tag.
                val multiSourceNames = if (multi) mainName else null // nom de la source principale uniquement en multi-sources

                // Xtream natif : on utilise l'API du panel quand les identifiants sont
                // dérivables de l'URL get.php.
                val panel = panelXtreamDepuisGetPhp(url)
                // Keeps only refused credentials or an expired subscription from the panel
                // attempt. If the M3U fallback then downloads nothing, this cause is reported
                // ahead of the download's own cause.
                var xtreamAuthFailure: CauseEchecPlaylist? = null
                if (panel != null) {
                    // On success the URL is recorded and the stored ETag is cleared. A later
                    // scheduled run then cannot get a 304 for data that this path did not
                    // download.
                    val xtreamResult = loginXtreamLocked(
                        this@PlaylistSyncManager,
                        onProgress,
                        panel.baseUrl,
                        panel.username,
                        panel.password,
                        mainPid,
                        onClearCache,
                        true,
                        true
                    )
                    if (xtreamResult.isSuccess) {
                        settingsRepository.setLastImportUrl(mainPid, url)
                        settingsRepository.setLastImportEtag(mainPid, null)
                        return@withContext Result.success(emptyList())
                    } else {
                        // Every other panel failure maps to null here, and only the fallback to
                        // the M3U download follows.
                        xtreamAuthFailure = (xtreamResult.exceptionOrNull() as? EchecPlaylistException)?.raison
                            ?.takeIf {
                                it == CauseEchecPlaylist.IDENTIFIANTS_REFUSES ||
                                    it == CauseEchecPlaylist.ABONNEMENT_EXPIRE
                            }
                        Log.w("PlaylistSyncManager", "API du panel injoignable pour cette URL get.php → repli sur le téléchargement M3U", xtreamResult.exceptionOrNull())
                    }
                }

                onProgress?.invoke(ImportProgress("Téléchargement de la playlist…", stage = ImportStage.DOWNLOADING))
                // The warm-up flag is reset before any row changes.
                settingsRepository.setInitialWarmupDone(false)
                // importStarted is called only after every early return above, and importFinished
                // in the inner finally mirrors it.
                importStarted()
                importing = true
                // Seeded with every identity of the profile, so one writer decides inserts,
                // updates and stale rows for the main and extra sources together. Batches hold
                // 1000 rows.
                val writer = DifferentialWriter(playlistDao.getProfileIdentities(mainPid), 1000)
                // One set is shared by the main source and every extra source, and it is passed to
                // each as its seenUrls argument.
                val seenIds = HashSet<String>(16384)

                val mainRes = importOneM3uSource(url, mainPid, multiSourceNames, seenIds, writer, onProgress)
                // No entries from the main source means no flush and no deleteStale, so existing
                // rows stay as they are. The reason for failure is chosen in order: the panel
                // credential cause, then the download cause, then INCONNUE.
                if (!mainRes.downloaded) {
                    // Rien n'a été téléchargé : si des données existent déjà, on les conserve ;
                    // sinon l'import échoue avec la cause connue.
                    if (playlistDao.countItems(mainPid) > 0) {
                        return@withContext Result.success(emptyList())
                    }
                    val raison = xtreamAuthFailure
                        ?: mainRes.echec
                        ?: CauseEchecPlaylist.INCONNUE
                    return@withContext Result.failure(
                        EchecPlaylistException(raison, "Failed to download M3U")
                    )
                }
                // Returns the tags of the extra sources that failed. deleteStale receives them so
                // that those sources' existing rows are kept.
                val allSeenIds = importerSourcesAdditionnelles(extraSources, mainPid, seenIds, writer, onProgress)
                // Pending batches are written before stale rows are computed and deleted. A stale
                // row is any identity loaded at start whose id was not added in this run.
                writer.flushAll()
                writer.deleteStale(allSeenIds)
                settingsRepository.setLastImportTimestamp(mainPid, System.currentTimeMillis())
                settingsRepository.setLastImportUrl(mainPid, url)
                // ETag mémorisé pour les rafraîchissements planifiés suivants.
                settingsRepository.setLastImportEtag(mainPid, mainRes.etag)
                markProfileRefreshed(mainPid)
                rebuildSearchIndex()
                onClearCache?.invoke()
                onProgress?.invoke(ImportProgress("Import terminé", 1f, ImportStage.FINISHED))
                Result.success(emptyList())
            } catch (e: Exception) {
                // When the profile already has rows, any exception is reported as success and the
                // cached catalogue stays. Only a first import surfaces the error.
                val pid = profileId ?: getProfileId()
                if (playlistDao.countItems(pid) > 0) {
                    // Feed a du contenu (cache local) : garder le cache, abandonner la maj
                    Result.success(emptyList())
                } else {
                    // Premier import (rien en cache) : échec.
                    // On conserve l'annulation pour ne pas la transformer en CauseEchecPlaylist.
                    if (e is CancellationException) {
                        Result.failure(e)
                    } else {
                        // Other errors are mapped through versEchecPlaylist into a playlist
                        // failure carrying a cause.
                        Result.failure(versEchecPlaylist(e, context))
                    }
                }
            } finally {
                // The balance check for importStarted. Returns before the download began never
                // incremented the counter.
                if (importing) importFinished()
            }
        } finally {
            // Runs on every path, including the early returns inside withContext.
            importGate.unlock()
        }
    }

    // Detecte une URL de playlist qui est en fait un panneau Xtream genere via `get.php`
    // et en extrait les identifiants.
    private fun panelXtreamDepuisGetPhp(url: String): PanelXtream? =
        identifiantsXtreamDepuisGetPhp(url)?.let { PanelXtream(it.baseUrl, it.username, it.password) }

    // Pour un `get.php` Xtream, force `type=m3u_plus` afin d'obtenir les attributs
    // riches (logos, group-title). Les autres parametres sont conserves.
    private fun urlM3uEnrichie(url: String): String {
        // Only a get.php path with a query string is changed. For example,
        // "get.php?username=u&password=p&type=m3u" becomes
        // "get.php?username=u&password=p&type=m3u_plus". If no type= parameter exists,
        // "type=m3u_plus" is appended. A query that already mentions m3u_plus, in any case, comes
        // back unchanged.
        if (!url.substringBefore('?').endsWith("get.php", ignoreCase = true)) return url
        if (!url.contains('?')) return url
        val base = url.substringBefore('?')
        val params = url.substringAfter('?')
        if (params.contains("type=m3u_plus", ignoreCase = true)) return url
        val parts = params.split('&').toMutableList()
        // The trim is used only for matching. The parameter found is replaced whole, and all other
        // parameters keep their order and spelling.
        val typeIndex = parts.indexOfFirst { it.trim().startsWith("type=", ignoreCase = true) }
        if (typeIndex >= 0) parts[typeIndex] = "type=m3u_plus" else parts.add("type=m3u_plus")
        val enrichi = "$base?${parts.joinToString("&")}"
        Log.i(TAG, "Playlist demandee en m3u_plus (attributs categories/logos)")
        return enrichi
    }

    // Telecharge, parse et persiste une source M3U en streaming, en capturant l'ETag
    // de la reponse et en signalant la progression de lecture.
    private suspend fun importOneM3uSource(
        srcUrl: String, pid: String, sourceTag: String?, seenUrls: HashSet<String>,
        writer: DifferentialWriter, onProgress: ((ImportProgress) -> Unit)?
    ): M3uSourceResult {
        // Returns whether any entry was parsed, the response ETag and a failure cause. Network
        // exceptions from execute propagate to the caller.
        val request = Request.Builder()
            .url(urlM3uEnrichie(srcUrl))
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .build()
        val response = mediaOkHttpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            // A non-2xx status maps to a cause through causeDepuisCodeHttp. The response is closed
            // because the use block below is never reached.
            val failure = causeDepuisCodeHttp(response.code)
            response.close(); return M3uSourceResult(false, null, failure)
        }
        // A response without a body is treated as not a playlist.
        val body = response.body ?: run { response.close(); return M3uSourceResult(false, null, CauseEchecPlaylist.PAS_UNE_PLAYLIST) }
        val etag = response.header("ETag")

        return response.use {
            // A missing length (-1) or a zero length gives null. The stream is then left unwrapped
            // and no READING progress is emitted.
            val totalBytes = body.contentLength().takeIf { it > 0L }
            // Ref holders let the progress lambda and the parser callback share counters that
            // change on every read.
            val parsedEntries = Ref.IntRef()
            val readBytes = Ref.LongRef()
            val lastEmittedAtBytes = Ref.LongRef()
            val lastEmittedAtMs = Ref.LongRef()
            val rawStream: InputStream = body.byteStream()
                .let { stream ->
                    if (totalBytes == null) stream else wrapProgressStream(stream) { bytes ->
                        readBytes.element = bytes
                        val nowMs = SystemClock.elapsedRealtime()
                        // Both limits must pass before an event goes out. At 600 KiB and 500 ms
                        // nothing is emitted, because 600 KiB clears 512 KiB but 500 ms is short
                        // of 750 ms. At 1 MiB and 800 ms an event fires and both marks move
                        // forward.
                        if (readBytes.element - lastEmittedAtBytes.element < PROGRESS_MIN_BYTES ||
                            nowMs - lastEmittedAtMs.element < PROGRESS_MIN_MS
                        ) return@wrapProgressStream
                        lastEmittedAtBytes.element = readBytes.element
                        lastEmittedAtMs.element = nowMs
                        onProgress?.invoke(
                            ImportProgress(
                                "Import M3U… ${parsedEntries.element} entrées",
                                (readBytes.element / totalBytes.toFloat()).coerceIn01(),
                                ImportStage.READING,
                                count = parsedEntries.element
                            )
                        )
                    }
                }

            // Parsing runs at background priority. The finally restores the previous priority,
            // since the pooled IO thread serves other coroutines afterwards.
            val previousPriority = android.os.Process.getThreadPriority(android.os.Process.myTid())
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            try {
                val stream = BufferedInputStream(rawStream, BUFFERED_INPUT_BYTES)
                // A mark of 8192 bytes covers the 4096-byte peek, so reset rewinds the stream and
                // the parser sees the header too. A single read may return fewer bytes. At end of
                // stream it returns -1, which is clamped to an empty header.
                stream.mark(8192)
                val headerBytes = ByteArray(4096)
                val read = stream.read(headerBytes).coerceAtLeast(0)
                stream.reset()
                val headerDecodee = String(headerBytes, 0, read, Charsets.UTF_8)
                // This only decides the failure cause when no entry is parsed: "#EXT" in the
                // header means an empty playlist, and its absence means the content is not a
                // playlist.
                val isPlaylist = headerDecodee.contains("#EXT", ignoreCase = true)
                // Closing the buffered stream also closes the wrapped body stream.
                stream.use {
                    m3uParser.parseStreaming(it) { entry ->
                        // Ignore les URLs deja vues, compte et ecrit les autres
                        importM3uItem(entry, seenUrls, parsedEntries, writer, pid, sourceTag)
                    }
                }
                // Zero parsed entries count as "not downloaded" even when bytes arrived. The ETag
                // is still returned with this result.
                if (parsedEntries.element == 0) M3uSourceResult(false, etag, if (isPlaylist) CauseEchecPlaylist.PLAYLIST_VIDE else CauseEchecPlaylist.PAS_UNE_PLAYLIST)
                else M3uSourceResult(true, etag)
            } finally {
                android.os.Process.setThreadPriority(previousPriority)
            }
        }
    }

    // Importe les sources M3U additionnelles d'un profil Xtream puis supprime les
    // entrees qui n'en font plus partie.
    internal suspend fun importExtraM3uSourcesForXtream(pid: String) {
        // A profile that is missing, or that cannot be read, ends the call silently. Only
        // identities of extra sources seed this writer, so rows from the Xtream catalogue are
        // never stale here. A full purge is allowed only when no extra source is configured, which
        // clears the rows left by removed sources.
        val profile = runCatching { sessionRepository.profiles.first().find { it.id == pid } }.getOrNull() ?: return
        val extras = profile.extraM3uSources.orEmpty().filter { it.url.isNotBlank() }
        val alreadyStored = playlistDao.getExtraSourceIdentities(pid)
        val writer = DifferentialWriter(alreadyStored, BATCH_SIZE)
        val seenUrls = HashSet<String>(8192)
        val importedSourceTags = importerSourcesAdditionnelles(extras, pid, seenUrls, writer, null)
        writer.flushAll()
        writer.deleteStale(importedSourceTags, extras.isEmpty())
    }

    // Importe chaque source additionnelle sous son étiquette (son nom, sinon son URL) et renvoie
    // les étiquettes des sources en échec, dont les entrées déjà connues sont conservées.
    private suspend fun importerSourcesAdditionnelles(
        sources: List<M3uSource>, pid: String, seen: HashSet<String>,
        writer: DifferentialWriter, onProgress: ((ImportProgress) -> Unit)?
    ): Set<String> {
        // Each source is tagged with its non-blank name, or else its URL. Cancellation is rethrown
        // so that a cancelled import stops. Any other exception is logged and marks the source as
        // failed, so its existing rows are kept.
        val enEchec = HashSet<String>()
        for (source in sources) {
            val tag = source.name?.takeIf { it.isNotBlank() } ?: source.url
            val importee = try {
                importOneM3uSource(source.url, pid, tag, seen, writer, onProgress).downloaded
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Source additionnelle $tag en echec", e)
                false
            }
            if (!importee) enEchec += tag
        }
        return enEchec
    }

    //--- REPARATION DES CATEGORIES MANQUANTES ---
    /**
     * **Répare les catégories manquantes d'un profil SANS ré-importer.**
     *
     * Cette méthode rejoue UNIQUEMENT l'étape catégories : si `get_*_categories`
     * échoue ou ne renvoie rien, le type concerné est laissé tel quel et la
     * réparation passe au type suivant.
     *
     * Cible SÉLECTIVEMENT les types qui en ont besoin : un type est dans le
     * périmètre s'il n'a aucune catégorie persistée ET du contenu orphelin
     * ([PlaylistDao.countItemsAwaitingCategoryName] > 0).
     *
     * @return le nombre d'entrées remises dans une catégorie, 0 si aucun type
     * n'avait besoin d'être réparé.
     */
    suspend fun repairMissingCategories(
        baseUrl: String,
        username: String,
        pass: String,
        profileId: String,
    ): Int = withContext(Dispatchers.IO) {
        // A type is targeted only when it has no persisted group and at least one row still
        // waiting for a category name. The second count is skipped by && for types that already
        // have groups.
        val typesCibles = mutableListOf<StreamType>()
        for (typeFlux in listOf(StreamType.LIVE, StreamType.MOVIE, StreamType.SERIES)) {
            val categoriesPersistees = playlistDao.getDistinctGroupsByType(typeFlux, profileId)
            // Le comptage des orphelins n'est fait que pour un type sans catégorie persistée
            if (categoriesPersistees.isEmpty() &&
                playlistDao.countItemsAwaitingCategoryName(typeFlux, profileId) > 0
            ) typesCibles += typeFlux
        }
        if (typesCibles.isEmpty()) return@withContext 0

        // formatUrl guarantees the trailing slash, so "panel" becomes "panel/player_api.php".
        val playerApiUrl = "${formatUrl(baseUrl)}player_api.php"
        var categoriesReparees = 0
        for (typeFlux in typesCibles) {
            // A thrown call, or a response without a body such as an error status, gives an empty
            // list, and that type is then skipped.
            val categories: List<XtreamCategory> = try {
                val reponse = when (typeFlux) {
                    StreamType.LIVE -> apiService.getLiveCategories(playerApiUrl, username, pass)
                    StreamType.MOVIE -> apiService.getVodCategories(playerApiUrl, username, pass)
                    StreamType.SERIES -> apiService.getSeriesCategories(playerApiUrl, username, pass)
                }
                reponse.body().orEmpty()
            } catch (erreur: Throwable) {
                Log.w(TAG, "Reparation des categories $typeFlux : appel echoue", erreur)
                emptyList()
            }
            if (categories.isEmpty()) {
                Log.w(TAG, "Reparation des categories $typeFlux : le panel n'en renvoie aucune")
                continue
            }
            for (categorie in categories) {
                // Sums the rows updated for each category id. Two categories that fix 40 and 12
                // rows add 52 to the total returned.
                categoriesReparees += playlistDao.assignGroupTitleByCategoryId(
                    typeFlux,
                    profileId,
                    categorie.categoryId,
                    categorie.categoryName,
                )
            }
            Log.i(TAG, "Categories $typeFlux reparees : ${categories.size} libelles appliques")
        }
        return@withContext categoriesReparees
    }

    /**
     * True only while a background job is active and serves this same profile.
     */
    fun importDeFondEnCours(pid: String): Boolean {
        val job = bgImportJob
        return job != null && job.isActive && bgImportProfileId == pid
    }

    /**
     * Suspends until that background job completes. Otherwise it returns at once.
     */
    suspend fun attendreImportDeFond(pid: String) {
        val job = bgImportJob
        if (job != null && job.isActive && bgImportProfileId == pid) job.join()
    }

    // -------------------------------------------------------------------------
    // Xtream Codes API
    // -------------------------------------------------------------------------

    /**
     * Imports the live, movie and series catalogues of an Xtream account.
     * On TV devices (leanback) without [allForeground], only the launch tab's type is
     * imported in the foreground; the remaining types continue in a background job.
     */
    @Throws(IOException::class)
    suspend fun syncXtream(
        playerApiUrl: String,
        baseUrl: String,
        username: String,
        pass: String,
        profileId: String?,
        onProgress: ((ImportProgress) -> Unit)?,
        onClearCache: (() -> Unit)?,
        fullRefresh: Boolean,
        allForeground: Boolean,
    ) {
        // Without an explicit profile, the active profile is used.
        val pid = profileId ?: getProfileId()
        // Paired with the outer finally. The background job takes its own start later.
        importStarted()
        try {
            // The three category calls run in parallel. An HTTP error gives an empty list, but a
            // network exception cancels the other two and propagates out of syncXtream.
            val (liveCategories, vodCategories, seriesCategories) =
                coroutineScope<Triple<List<XtreamCategory>, List<XtreamCategory>, List<XtreamCategory>>> {
                    val live = async { fetchXtreamCategories(playerApiUrl, username, pass, "get_live_categories") }
                    val vod = async { fetchXtreamCategories(playerApiUrl, username, pass, "get_vod_categories") }
                    val series = async { fetchXtreamCategories(playerApiUrl, username, pass, "get_series_categories") }
                    Triple(live.await(), vod.await(), series.await())
                }
            // If the same categoryId appears twice, associate keeps the last name.
            val liveCategoryNames = liveCategories.associate { it.categoryId to it.categoryName }
            val vodCategoryNames = vodCategories.associate { it.categoryId to it.categoryName }
            val seriesCategoryNames = seriesCategories.associate { it.categoryId to it.categoryName }
            // The trailing slash is removed so the stream paths built from base do not double it.
            val base = formatUrl(baseUrl).removeSuffix("/")

            settingsRepository.setInitialWarmupDone(false)
            seriesInfoCache.clear()

            // On non-TV devices, or with allForeground, all three types run in order across the
            // progress ranges 0.1–0.4, 0.4–0.75 and 0.75–0.97. The timestamp and URL are recorded
            // right after Live TV, so a failure during films or series still leaves the import
            // marked done.
            if (!context.packageManager.hasSystemFeature("android.software.leanback") || allForeground) {
                importOneType(
                    fullRefresh, StreamType.LIVE, liveCategoryNames, vodCategoryNames, seriesCategoryNames,
                    base, username, pass, playerApiUrl, pid, onProgress, onClearCache, true, 0.1f, 0.4f
                )
                settingsRepository.setLastImportTimestamp(pid, System.currentTimeMillis())
                settingsRepository.setLastImportUrl(pid, baseUrl)
                settingsRepository.setLastImportEtag(pid, null)
                markProfileRefreshed(pid)
                importOneType(
                    fullRefresh, StreamType.MOVIE, liveCategoryNames, vodCategoryNames, seriesCategoryNames,
                    base, username, pass, playerApiUrl, pid, onProgress, onClearCache, true, 0.4f, 0.75f
                )
                importOneType(
                    fullRefresh, StreamType.SERIES, liveCategoryNames, vodCategoryNames, seriesCategoryNames,
                    base, username, pass, playerApiUrl, pid, onProgress, onClearCache, true, 0.75f, 0.97f
                )
                // Extra M3U sources come last, once all three Xtream types are written.
                importExtraM3uSourcesForXtream(pid)
                onClearCache?.invoke()
                onProgress?.invoke(ImportProgress("Finalisation\u2026", 1.0f, ImportStage.FINALIZING))
                return
            }

            // The type shown on the launch tab is imported first, the others in the background.
            val launchPage = runCatching { settingsRepository.defaultLaunchPage.first() }.getOrDefault("home")
            // "livetv" selects Live TV and "series" selects Series. Any other value, including the
            // "home" default used when the read fails, selects Movies.
            val firstType = when (launchPage) {
                "livetv" -> StreamType.LIVE
                "series" -> StreamType.SERIES
                else -> StreamType.MOVIE
            }
            val remainingTypes = listOf(StreamType.LIVE, StreamType.MOVIE, StreamType.SERIES)
                .filter { it != firstType }

            // The first type uses the default range 0.15–0.95 and reports progress in the
            // foreground.
            importOneType(
                fullRefresh, firstType, liveCategoryNames, vodCategoryNames, seriesCategoryNames,
                base, username, pass, playerApiUrl, pid, onProgress, onClearCache, true
            )
            settingsRepository.setLastImportTimestamp(pid, System.currentTimeMillis())
            settingsRepository.setLastImportUrl(pid, baseUrl)
            settingsRepository.setLastImportEtag(pid, null)
            markProfileRefreshed(pid)

            onProgress?.invoke(ImportProgress("Suite en arri\u00e8re-plan\u2026", 1.0f, ImportStage.BACKGROUND))
            // Any earlier background job is cancelled and awaited, whatever its profile, before
            // the new one replaces it.
            bgImportJob?.cancelAndJoin()

            bgImportProfileId = pid
            // The background job takes its own depth unit. isImporting therefore stays true after
            // the outer finally below, until the job's finally releases that unit.
            importStarted()
            // Types passed with siblingRunning false run at background priority and report no
            // progress. A panel status error is only logged here. Any other exception ends the job
            // without affecting syncScope.
            bgImportJob = syncScope.launch {
                try {
                    for (type in remainingTypes) {
                        importOneType(
                            fullRefresh, type, liveCategoryNames, vodCategoryNames, seriesCategoryNames,
                            base, username, pass, playerApiUrl, pid, onProgress, onClearCache, false
                        )
                    }
                    importExtraM3uSourcesForXtream(pid)
                    onClearCache?.invoke()
                } catch (e: EchecPlaylistException) {
                    // A panel error status on a background type is only logged, since success
                    // was already reported.
                    Log.e(TAG, "Import de fond interrompu", e)
                } finally {
                    importFinished()
                }
            }
        } finally {
            // Releases the foreground unit, also when the category fetch or the first type throws.
            importFinished()
        }
    }

    // Un panel qui répond en erreur donne une liste vide ; une erreur réseau remonte.
    private suspend fun fetchXtreamCategories(
        playerApiUrl: String,
        username: String,
        pass: String,
        action: String
    ): List<XtreamCategory> {
        // Any action that is neither vod nor series falls back to the live categories.
        val reponse = when (action) {
            "get_vod_categories" -> apiService.getVodCategories(playerApiUrl, username, pass)
            "get_series_categories" -> apiService.getSeriesCategories(playerApiUrl, username, pass)
            else -> apiService.getLiveCategories(playerApiUrl, username, pass)
        }
        // A non-2xx status or a missing body gives an empty list rather than an exception.
        return if (reponse.isSuccessful) reponse.body().orEmpty() else emptyList()
    }

    /** Importe un type de stream Xtream avec la plage de progression donnée. */
    private suspend fun importOneType(
        force: Boolean,
        type: StreamType,
        liveMap: Map<String, String>,
        movieMap: Map<String, String>,
        seriesMap: Map<String, String>,
        baseUrl: String,
        username: String,
        password: String,
        apiPath: String,
        playlistId: String,
        onProgress: ((ImportProgress) -> Unit)?,
        onDone: (() -> Unit)?,
        siblingRunning: Boolean,
        progressStart: Float = 0.15f,
        progressEnd: Float = 0.95f,
    ) {
        // Without force, a type that already has Xtream rows for this profile is left alone, and
        // its search index is not rebuilt.
        if (!force) {
            val existing = playlistDao.countXtreamItemsByType(type, playlistId)
            if (existing > 0) {
                // Données déjà présentes → rien à importer
                return
            }
        }
        val action =
            when (type) {
                StreamType.LIVE -> "get_live_streams"
                StreamType.MOVIE -> "get_vod_streams"
                StreamType.SERIES -> "get_series"
            }
        // Assigned once in each branch of the when, which satisfies Kotlin's definite assignment
        // for a val.
        val categoryMap: Map<String, String>
        val label =
            when (type) {
                StreamType.LIVE -> {
                    categoryMap = liveMap
                    "Live TV"
                }

                StreamType.MOVIE -> {
                    categoryMap = movieMap
                    "Films"
                }

                StreamType.SERIES -> {
                    categoryMap = seriesMap
                    "Séries"
                }
            }
        // This check applies even with force. Importing without category names would relabel the
        // rows with raw category ids.
        if (categoryMap.isEmpty()) {
            // Catégories vides = échec transitoire probable : si ce type a déjà des items en
            // base, on saute l'import pour préserver les catégories existantes.
            val existing = playlistDao.countXtreamItemsByType(type, playlistId)
            if (existing > 0) {
                Log.w(TAG, "Catégories $label vides (échec transitoire) → import $label sauté pour préserver les catégories existantes")
                return
            }
        }
        // Priorité normale si siblingRunning, sinon priorité d'arrière-plan.
        Process.setThreadPriority(if (siblingRunning) Process.THREAD_PRIORITY_DEFAULT else Process.THREAD_PRIORITY_BACKGROUND)
        // Background types pass null, so neither the start event nor the per-byte events reach the
        // UI.
        val reportProgress = if (siblingRunning) onProgress else null
        reportProgress?.invoke(ImportProgress("Import $label…", progressStart, ImportStage.IMPORTING, type))
        // On réessaie ce type avec un délai croissant en cas d'erreur réseau, au plus deux fois.
        var attempt = 0
        // An example of the retries: the first transient failure waits 2 s and the second waits 4
        // s. A third failure is rethrown, so there are at most three attempts in all.
        while (true) {
            try {
                importXtreamStreams(apiPath, baseUrl, username, password, action, type, categoryMap, progressStart, progressEnd, label, reportProgress, playlistId)
                break
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Réessai uniquement si une IOException figure dans la chaîne des causes ;
                // toute autre erreur est remontée telle quelle.
                val transient = generateSequence<Throwable>(e) { it.cause }.any { it is IOException }
                if (!transient || ++attempt > 2) throw e
                Log.w(TAG, "Import $label coupe, nouvel essai ($attempt/2)")
                delay(2_000L * attempt)
            }
        }
        // Runs once per type after a successful import, so search results pick up each type as
        // soon as it is written.
        rebuildSearchIndex()
        onDone?.invoke()
    }

    private suspend fun importXtreamStreams(
        playerApiUrl: String,
        base: String,
        username: String,
        pass: String,
        action: String,
        streamType: StreamType,
        categoryNameById: Map<String, String>,
        progressStart: Float,
        progressEnd: Float,
        progressLabel: String,
        onProgress: ((ImportProgress) -> Unit)?,
        profileId: String,
        onFirstBatchCommitted: () -> Unit = {}
    ) {
        // HttpUrl encodes the credentials and the action as query parameters. A malformed
        // playerApiUrl makes toHttpUrl throw before any request is sent.
        val url = playerApiUrl.toHttpUrl().newBuilder()
            .addQueryParameter("username", username)
            .addQueryParameter("password", pass)
            .addQueryParameter("action", action)
            .build()

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        // Chronometrage du telechargement + parsing + ecriture.
        val importStartMs = android.os.SystemClock.elapsedRealtime()

        // use closes the response on every exit, including the quiet returns and the parse errors.
        okHttpClient.newCall(request).execute().use { response ->
            // Attente de la reponse du serveur.
            val tReponseMs = android.os.SystemClock.elapsedRealtime() - importStartMs
            // A non-2xx status throws. A null body or an unknown top-level token returns quietly:
            // no exception, no FINISHED progress, and no flushAll or deleteStale.
            if (!response.isSuccessful) {
                Log.e(TAG, "Xtream import failed for $action: HTTP ${response.code}")
                // Throws for any non-2xx status, so importOneType does not retry it unless its
                // cause chain holds an IOException.
                throw EchecPlaylistException(causeDepuisCodeHttp(response.code), "Xtream import failed for $action: HTTP ${response.code}")
            }
            val body = response.body ?: return
            // Taille inconnue (-1) : pas de progression par octets.
            val contentLength = body.contentLength().takeIf { it > 0 }
            val totalBytesRead = Ref.LongRef()
            var lastReportedPercent = -1L
            val parsedItems = Ref.IntRef()
            val skippedItems = Ref.IntRef()
            val baseInputStream = body.byteStream()

            val inputStreamToUse = if (contentLength != null) {
                // Emits at most one event per whole percent. For a body of 2,000,000 bytes, reads
                // reaching 19,999 and 20,000 bytes give 0 % and 1 %, and only the first read of
                // each percent emits. The fraction is mapped into [progressStart, progressEnd].
                wrapProgressStream(baseInputStream) { bytesRead ->
                    totalBytesRead.element = bytesRead
                    // Une remontee par point de pourcentage franchi.
                    val fraction = (totalBytesRead.element.toFloat() / contentLength).coerceIn01()
                    val percent = (fraction * 100).toLong()
                    if (percent != lastReportedPercent) {
                        lastReportedPercent = percent
                        onProgress?.invoke(
                            ImportProgress(
                                "Import $progressLabel : ${parsedItems.element}",
                                (progressStart + (progressEnd - progressStart) * fraction).coerceIn01(),
                                ImportStage.DOWNLOADING
                            )
                        )
                    }
                }
            } else {
                baseInputStream
            }

            val reader = JsonReader(InputStreamReader(inputStreamToUse))
            val firstBatchCommitted = Ref.BooleanRef()
            val lastEmitMs = Ref.LongRef()

            // Apres 200 elements illisibles d'affilee, l'import s'arrete net.
            var elementsIllisiblesConsecutifs = 0
            // Seuls les 5 premiers elements illisibles sont journalises.
            var malformedLogged = 0

            val tIdentitesStartMs = android.os.SystemClock.elapsedRealtime()
            // Only identities of this stream type and profile are loaded. The argument-less
            // deleteStale below therefore removes unseen rows of this type only.
            val knownSources = playlistDao.getXtreamIdentities(streamType, profileId)
            val tIdentitesMs = android.os.SystemClock.elapsedRealtime() - tIdentitesStartMs
            val writer = DifferentialWriter(knownSources, 1000)

            // Fills in a missing category name before handing the stream to the processStream
            // member. That member receives the shared counters, the writer and the progress state.
            val processStream: suspend (XtreamStream) -> Unit = { stream ->
                // Categorie sans nom : on la resout via la table des categories,
                // sinon on garde son identifiant comme libelle.
                val resolved = if (stream.categoryName.isNullOrBlank()) {
                    // With the map {"12" → "Sports"}, categoryId "12" becomes "Sports". An unknown
                    // id keeps "12" as its label.
                    val name = categoryNameById[stream.categoryId] ?: stream.categoryId
                    stream.copy(categoryName = name)
                } else {
                    stream
                }
                processStream(resolved, skippedItems, this, streamType, base, username, pass, profileId, writer, parsedItems,
                    firstBatchCommitted, onFirstBatchCommitted, lastEmitMs, onProgress, progressLabel, contentLength,
                    progressStart, progressEnd, categoryNameById, totalBytesRead)
            }

            // Detection format : on peek le premier token.
            val firstToken = reader.peek()

            // Panels answer either with an array of streams or with an object keyed by id. Both
            // are read element by element, without loading the whole body.
            when (firstToken) {
                com.google.gson.stream.JsonToken.BEGIN_ARRAY -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        try {
                            // Connection loss and cancellation are rethrown through
                            // abandonnerSiFluxMort. Other parse errors skip the element after it.
                            // Consecutive failures are counted, and a successful element resets
                            // the count, so 200 bad elements in a row abort while scattered ones
                            // do not.
                            val stream = gson.fromJson<XtreamStream>(reader, XtreamStream::class.java)
                            processStream(stream)
                            elementsIllisiblesConsecutifs = 0
                        } catch (e: Exception) {
                            abandonnerSiFluxMort(e, action)
                            elementsIllisiblesConsecutifs++
                            if (elementsIllisiblesConsecutifs >= 200) {
                                Log.w(TAG, "Import $action abandonne : 200 elements illisibles d'affilee")
                                throw e
                            }
                            skippedItems.element++
                            if (malformedLogged < 5) {
                                Log.w(TAG, "Skipped malformed Xtream item for $action: ${e.message}")
                                malformedLogged++
                            }
                            try {
                                // skipValue moves the reader past the broken element. If even that
                                // fails, the reader cannot resume, so the original error is
                                // rethrown.
                                reader.skipValue()
                            } catch (ignored: Exception) {
                                throw e
                            }
                        }
                    }
                    reader.endArray()
                }
                com.google.gson.stream.JsonToken.BEGIN_OBJECT -> {
                    // Objet enveloppe : chaque valeur est lue comme un element.
                    reader.beginObject()
                    while (reader.hasNext()) {
                        try {
                            // The key is read and dropped. Only the value is parsed as a stream.
                            reader.nextName()
                            val stream = gson.fromJson<XtreamStream>(reader, XtreamStream::class.java)
                            processStream(stream)
                            elementsIllisiblesConsecutifs = 0
                        } catch (e: Exception) {
                            abandonnerSiFluxMort(e, action)
                            elementsIllisiblesConsecutifs++
                            if (elementsIllisiblesConsecutifs >= 200) {
                                Log.w(TAG, "Import $action abandonne : 200 elements illisibles d'affilee")
                                throw e
                            }
                            skippedItems.element++
                            if (malformedLogged < 5) {
                                Log.w(TAG, "Skipped malformed Xtream item for $action: ${e.message}")
                                malformedLogged++
                            }
                            try {
                                reader.skipValue()
                            } catch (ignored: Exception) {
                                throw e
                            }
                        }
                    }
                    reader.endObject()
                }
                else -> {
                    // Format incompatible (EOF premature, autre type top-level).
                    return
                }
            }

            // Pending batches are written before unseen rows of this type are deleted. The yield
            // then lets cancellation take effect before the logging.
            writer.flushAll()
            writer.deleteStale()
            yield()

            // Total - attente reponse - identites - ecriture = part du reseau + analyse.
            val totalMs = android.os.SystemClock.elapsedRealtime() - importStartMs
            val ecritureMs = writer.ecritureMs
            // An example: a total of 10,000 ms, minus a 1,200 ms wait for the response, 300 ms of
            // identity reads and 2,500 ms of writes, leaves 6,000 ms for network transfer and
            // parsing.
            val reste = totalMs - tReponseMs - tIdentitesMs - writer.ecritureMs
            val octets = if (totalBytesRead.element > 0) totalBytesRead.element else -1L
            Log.i(
                "MesureImport",
                "$action : total=${totalMs} ms | attente reponse=${tReponseMs} ms | lecture des identites=${tIdentitesMs} ms | " +
                    "ecriture base=${ecritureMs} ms | " +
                    "reste (reseau + analyse)=${reste} ms | lus=${parsedItems.element} inseres=${writer.inseres} modifies=${writer.modifies} supprimes=${writer.supprimes} octets=$octets"
            )
            Log.i(TAG, "Xtream import $action completed: parsed=${parsedItems.element} skipped=${skippedItems.element} profile=$profileId")
            // An empty series list is logged as a warning but is not an error.
            if (streamType == StreamType.SERIES && parsedItems.element == 0) {
                Log.w(TAG, "Xtream series import produced zero items. Check get_series response format for this provider.")
            }
            onProgress?.invoke(ImportProgress(
                "Import $progressLabel terminé",
                progressEnd.coerceIn01(),
                stage = ImportStage.FINISHED
            ))
        }
    }

    /**
     * accepted is false only for an id already seen in this run. flushed reports whether the call
     * wrote a batch.
     */
    data class AddOutcome(val accepted: Boolean, val flushed: Boolean)

    /**
     * Rapporte l'avancement de l'import avec throttle — 1 Mo ET 750 ms
     * écoulés depuis le dernier rapport.
     */
    private fun reportImportProgress(
        bytesRead: Long,
        totalRead: Ref.LongRef,
        lastTrackedRead: Ref.LongRef,
        lastTrackedTime: Ref.LongRef,
        total: Long,
        totalStreamsParsed: Int,
        onProgress: ((ImportProgress) -> Unit)?,
        typeLabel: String,
        phaseStartFraction: Float,
        phaseEndFraction: Float,
        streamTypeForUi: StreamType?
    ) {
        /**
         * The byte count is updated on every call. An event goes out only once both 1 MiB and 750
         * ms have passed since the last one.
         */
        totalRead.element = bytesRead
        val now = SystemClock.elapsedRealtime()
        if (totalRead.element - lastTrackedRead.element < 1_048_576L) return
        if (now - lastTrackedTime.element < 750L) return
        lastTrackedRead.element = totalRead.element
        lastTrackedTime.element = now
        /**
         * An example: 5 MB read out of 10 MB gives 0.5. In a phase from 0.4 to 0.75 that maps to
         * 0.4 + 0.5 × 0.35 = 0.575.
         */
        val rawFraction = (totalRead.element.toFloat() / total).coerceIn01()
        val scaledFraction = phaseStartFraction + rawFraction * (phaseEndFraction - phaseStartFraction)
        onProgress?.invoke(ImportProgress(
            message = "Import $typeLabel… $totalStreamsParsed",
            progress = scaledFraction.coerceIn01(),
            stage = ImportStage.IMPORTING,
            streamType = streamTypeForUi,
            count = totalStreamsParsed
        ))
    }

    /**
     * Relance telle quelle une annulation (CancellationException).
     *
     * Walk la chaîne `Throwable.cause` pour détecter une cause IOException : si
     * le réseau est tombé en cours d'import, logge l'abandon (connexion perdue)
     * et relance l'exception d'origine. Sans cause IOException, rend la main
     * sans relancer.
     */
    private fun abandonnerSiFluxMort(cause: Exception, phase: String) {
        // The parse loops call this first. A broken connection then aborts the whole import, while
        // a malformed element returns here and is only skipped.
        if (cause is CancellationException) throw cause
        var walker: Throwable? = cause
        while (walker != null) {
            if (walker is IOException) {
                Log.w("PlaylistSyncManager", "Import $phase interrompu : connexion perdue (${walker.message})")
                throw cause
            }
            walker = walker.cause
        }
    }

    /**
     * Checks run in order on the lowercased type. A value that contains "series" maps to Series
     * even if it also contains "live". "vod" or "movie" maps to Movies. A null or unrecognised
     * value keeps the fallback.
     */
    internal fun inferXtreamType(stream: XtreamStream, fallback: StreamType): StreamType {
        val type = stream.streamType?.lowercase() ?: return fallback
        return when {
            "series" in type -> StreamType.SERIES
            "movie" in type || "vod" in type -> StreamType.MOVIE
            "live" in type -> StreamType.LIVE
            else -> fallback
        }
    }

    suspend fun fetchVodInfo(
        playerApiUrl: String,
        username: String,
        pass: String,
        vodId: String
    ): XtreamVodInfoResponse? = withContext(Dispatchers.IO) {
        // Returns null on a non-2xx status or on any exception, so callers cannot tell a network
        // failure from a missing film.
        try {
            val response = apiService.getVodInfo(
                url = playerApiUrl,
                username = username,
                password = pass,
                vodId = vodId
            )
            if (response.isSuccessful) response.body() else null
        } catch (e: Exception) {
            null
        }
    }

    suspend fun fetchSeriesInfo(
        playerApiUrl: String,
        username: String,
        pass: String,
        seriesId: String
    ): XtreamSeriesInfoResponse? = withContext(Dispatchers.IO) {
        // Same contract as fetchVodInfo: any error or non-2xx status gives null.
        try {
            val response = apiService.getSeriesInfo(
                url = playerApiUrl,
                username = username,
                password = pass,
                seriesId = seriesId
            )
            if (response.isSuccessful) response.body() else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns null when the info or its episode map is missing, when the current id is not found,
     * or when it is the last episode.
     */
    suspend fun getNextEpisode(
        playerApiUrl: String,
        username: String,
        pass: String,
        seriesId: String,
        currentEpisodeId: Int
    ): XtreamEpisode? {
        val seriesInfo = fetchSeriesInfo(playerApiUrl, username, pass, seriesId) ?: return null
        val episodesMap = seriesInfo.episodes ?: return null
        
        // Aplatir et trier tous les épisodes par saison puis par épisode
        val allEpisodes = episodesMap.entries
            .mapNotNull { (seasonStr, episodes) -> 
                seasonStr.toIntOrNull()?.let { season -> season to episodes }
            }
            .sortedBy { it.first }
            .flatMap { (_, episodes) -> 
                episodes.sortedBy { it.id }
            }
        
        val currentIndex = allEpisodes.indexOfFirst { it.id == currentEpisodeId }
        return if (currentIndex != -1 && currentIndex < allEpisodes.size - 1) {
            allEpisodes[currentIndex + 1]
        } else {
            null
        }
    }

    // Formatage de l'URL pour s'assurer qu'elle finit par "/"
    internal fun formatUrl(url: String): String {
        // "panel" becomes "panel/". A URL that already ends with a slash comes back unchanged.
        return if (!url.endsWith("/")) "$url/" else url
    }

    // -------------------------------------------------------------------------
    // Wrapper InputStream pour suivre la progression du téléchargement
    // -------------------------------------------------------------------------
    private fun wrapProgressStream(input: InputStream, onBytesRead: (Long) -> Unit): InputStream =
        object : InputStream() {

            // The running total passed to the callback after each successful read. It only grows,
            // and reset does not rewind it.
            private var totalBytesRead = 0L

            override fun read(): Int {
                val byte = input.read()
                if (byte != -1) {
                    totalBytesRead++
                    onBytesRead(totalBytesRead)
                }
                return byte
            }

            // Delegates straight to input.read(b) rather than to the three-argument overload, so
            // each byte is counted exactly once.
            override fun read(b: ByteArray): Int {
                val bytesRead = input.read(b)
                if (bytesRead != -1) {
                    totalBytesRead += bytesRead
                    onBytesRead(totalBytesRead)
                }
                return bytesRead
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                val bytesRead = input.read(b, off, len)
                if (bytesRead != -1) {
                    totalBytesRead += bytesRead
                    onBytesRead(totalBytesRead)
                }
                return bytesRead
            }

            override fun close() {
                input.close()
            }

            // Mark, reset, skip and available go straight to the wrapped stream. Bytes skipped are
            // not counted.
            override fun available(): Int = input.available()

            override fun mark(readlimit: Int) = input.mark(readlimit)

            override fun markSupported(): Boolean = input.markSupported()

            override fun reset() = input.reset()

            override fun skip(n: Long): Long = input.skip(n)
        }

    /**
     * Clamps a progress fraction into [0, 1].
     */
    private fun Float.coerceIn01(): Float = minOf(1f, maxOf(0f, this))

    /**
     * Tampon d'écriture différentielle. Une entrée identifiée (id non nul) déjà
     * connue est mise à jour seulement si son empreinte de source a changé —
     * favoris/listes/TMDb survivent intacts. Les entrées anonymes et les id
     * inédits sont insérés par lots. Un id dupliqué au sein du flux est ignoré.
     */
    inner class DifferentialWriter(
        existing: List<ItemIdentity>,
        private val batchSize: Int
    ) {
        // Holds one identity per provider id. init resolves duplicates to a single winner.
        private val existingById: HashMap<String, ItemIdentity>
        // Local ids of the duplicate rows that lost in init. They are handed to the stale
        // computation.
        private val duplicateLocalIds: MutableList<Int> = ArrayList()
        // Provider ids accepted so far in this run. It rejects repeats within the stream and
        // decides which known rows are stale.
        private val seen: HashSet<String>
        private val insertBatch = ArrayList<PlaylistItem>(batchSize)
        private val updateBatch = ArrayList<PlaylistItem>(batchSize)
        // Counts used only for the timing log.
        var inseres = 0
            private set
        var modifies = 0
            private set
        var supprimes = 0
            private set
        var ecritureMs: Long = 0
            private set

        init {
            existingById = HashMap(maxOf(16, existing.size))
            for (ident in existing) {
                // Rows without a provider id are not tracked by id here.
                val key = ident.id ?: continue
                val prev = existingById[key]
                if (prev == null) {
                    existingById[key] = ident
                } else {
                    // Ties on the score go to the lower localId. For id "x", row 5 marked
                    // favourite (score 4) beats row 3 with no state (score 0), so 3 is recorded
                    // for deletion.
                    val gagnant = if (identityScore(ident) != identityScore(prev)) {
                        if (identityScore(ident) > identityScore(prev)) ident else prev
                    } else if (ident.localId < prev.localId) ident else prev
                    existingById[key] = gagnant
                    duplicateLocalIds.add(if (gagnant === ident) prev.localId else ident.localId)
                }
            }
            // Sized for every known id plus some headroom, to limit rehashing while the stream is
            // read.
            seen = HashSet(maxOf(16, existingById.size * 2))
        }

        /** @return si l'entrée a été retenue (pas un doublon déjà vu) et si un lot a été écrit. */
        suspend fun add(item: PlaylistItem): AddOutcome {
            // Items without an id are always inserted and never deduplicated. A known id with an
            // unchanged fingerprint writes nothing but still counts as seen, so its row is not
            // deleted.
            val id = item.id
            if (id == null) {
                insertBatch.add(
                    item.copy(
                        syncFingerprint = providerFingerprint(item)
                    )
                )
            } else {
                // A second occurrence of an id in the stream is dropped before any fingerprint
                // work.
                if (!seen.add(id)) return AddOutcome(false, false)
                val fp = providerFingerprint(item)
                val existing = existingById[id]
                if (existing == null) {
                    insertBatch.add(
                        item.copy(
                            syncFingerprint = fp
                        )
                    )
                } else if (existing.syncFingerprint != fp) {
                    // Source modifiée : mise à jour qui PRÉSERVE l'état
                    // utilisateur (favori, liste perso, lien TMDb).
                    // Un groupTitle vide côté distant ne doit pas effacer le titre connu.
                    updateBatch.add(
                        item.copy(
                            localId = existing.localId,
                            isFavorite = existing.isFavorite,
                            isPersonalList = existing.isPersonalList,
                            tmdbId = existing.tmdbId,
                            groupTitle = item.groupTitle?.takeIf { it.isNotBlank() }
                                ?: existing.groupTitle,
                            syncFingerprint = fp
                        )
                    )
                }
            }
            // accepted is true here even when nothing was queued, because the fingerprint was
            // unchanged.
            return AddOutcome(true, maybeFlush())
        }

        // Inserts and updates flush independently once either batch reaches batchSize. One call
        // can write both.
        private suspend fun maybeFlush(): Boolean {
            var flushed = false
            if (insertBatch.size >= batchSize) {
                flushInserts()
                flushed = true
            }
            if (updateBatch.size >= batchSize) {
                flushUpdates()
                flushed = true
            }
            return flushed
        }

        // Rows are sanitised before insertion. The yield after each batch lets cancellation and
        // other coroutines run between database writes.
        private suspend fun flushInserts() {
            if (insertBatch.isEmpty()) return
            val ecritureStart = android.os.SystemClock.elapsedRealtime()
            playlistDao.insertAll(insertBatch.map { it.sanitizedForDb() })
            ecritureMs += android.os.SystemClock.elapsedRealtime() - ecritureStart
            inseres += insertBatch.size
            insertBatch.clear()
            yield()
        }

        private suspend fun flushUpdates() {
            if (updateBatch.isEmpty()) return
            val ecritureStart = android.os.SystemClock.elapsedRealtime()
            playlistDao.updateItems(updateBatch.map { it.sanitizedForDb() })
            ecritureMs += android.os.SystemClock.elapsedRealtime() - ecritureStart
            modifies += updateBatch.size
            updateBatch.clear()
            yield()
        }

        // Writes whatever remains below batchSize. It must run before deleteStale, or the last
        // partial batches would be lost.
        suspend fun flushAll() {
            flushInserts()
            flushUpdates()
        }

        /**
         * Supprime par lots les lignes périmées calculées par localIdsPerimes
         * (entrées connues, doublons locaux, sources en échec, purge totale).
         * Un import sans aucune entrée, sans purgeTotaleAutorisee, est signalé
         * dans le journal.
         */
        suspend fun deleteStale(
            sourcesEnEchec: Set<String> = emptySet(),
            purgeTotaleAutorisee: Boolean = false
        ) {
            // This only logs. The stale list below is still computed by localIdsPerimes from the
            // same flags.
            if (seen.isEmpty() && existingById.isNotEmpty() && !purgeTotaleAutorisee) {
                android.util.Log.w(
                    "PlaylistSyncManager",
                    "Import sans aucune entrée : catalogue existant conservé (${existingById.size} lignes)"
                )
            }
            // The deletes go out in chunks of 900 local ids.
            val trouves = localIdsPerimes(existingById, seen, duplicateLocalIds, sourcesEnEchec, purgeTotaleAutorisee)
            val ecritureStart = android.os.SystemClock.elapsedRealtime()
            // Limite les IN(...) à ~900 paramètres par requête.
            trouves.chunked(900).forEach { playlistDao.deleteByLocalIds(it) }
            ecritureMs += android.os.SystemClock.elapsedRealtime() - ecritureStart
            // Adds every local id found stale to the count.
            supprimes += trouves.size
        }
    }

    /**
     * downloaded is true only when at least one entry was parsed. etag can be set even when
     * downloaded is false.
     */
    private data class M3uSourceResult(
        val downloaded: Boolean,
        val etag: String?,
        val echec: CauseEchecPlaylist? = null
    )

    /**
     * Panel base URL and credentials taken from a get.php playlist URL.
     */
    private data class PanelXtream(
        val baseUrl: String,
        val username: String,
        val password: String
    )

    companion object {
        private const val DEFAULT_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

        // Nombre d'items par lot d'import.
        private const val IMPORT_BATCH_SIZE = 1000
        /**
         * The series-info cache keeps at most this many entries before evicting the least recently
         * used one.
         */
        private const val MAX_SERIES_CACHE = 30

        private const val TAG = "PlaylistSyncManager"
        /**
         * The read buffer in front of the M3U parser. It is larger than the 8192-byte mark used
         * for the header check.
         */
        private const val BUFFERED_INPUT_BYTES = 16 * 1024
        private const val BATCH_SIZE = 1000
        /**
         * The M3U progress throttle: an event needs both 512 KiB and 750 ms since the last one.
         */
        private const val PROGRESS_MIN_BYTES = 512 * 1024L
        private const val PROGRESS_MIN_MS = 750L
        private const val SMART_ETA_CAP = 15_000.0

        //--- ESTIMATION D'AVANCEMENT EN CAPTURES SANS TOTAL CONNU ---
        private const val ECHELLE_ENTREES_XTREAM = 15_000.0

        /**
         * Estime l'avancement d'après le nombre d'entrées déjà analysées, sans
         * total connu : courbe `1 − e^(−parsed / échelle)`, croissante, nulle à 0
         * et bornée par 1, recadrée sur la plage `[start, end]`.
         */
        internal fun estimatedFraction(parsed: Int, start: Float, end: Float): Float {
            // Reaches about 63 % of the range at 15,000 entries: 1 − e^(−1) ≈ 0.632, so with start
            // 0.15 and end 0.95 the result is 0.15 + 0.8 × 0.632 ≈ 0.656. Zero entries give start,
            // and large counts approach end without reaching it. coerceIn throws if start is
            // greater than end.
            val approximate = 1f - exp(-parsed / ECHELLE_ENTREES_XTREAM).toFloat()
            return (start + (end - start) * approximate).coerceIn(start, end)
        }
    }
}

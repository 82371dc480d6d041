package com.jalranor.powtv_mobile.data.repository

import android.content.Context
import android.util.Log
import com.jalranor.powtv_mobile.data.local.PlaylistDao
import com.jalranor.powtv_mobile.data.model.ImportProgress
import com.jalranor.powtv_mobile.data.model.ImportStage
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.util.CauseEchecPlaylist
import com.jalranor.powtv_mobile.util.EchecPlaylistException
import com.jalranor.powtv_mobile.util.versEchecPlaylist
import java.util.concurrent.CancellationException
import javax.inject.Singleton
import kotlin.math.exp
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

@Singleton
class PlaylistSyncManager(
    private val mediaOkHttpClient: OkHttpClient,
    internal val playlistDao: PlaylistDao,
    internal val settingsRepository: SettingsRepository,
    private val sessionRepository: SessionRepository,
    internal val context: Context,
    private val importGate: Mutex
) {
    companion object {
        // Progression estimée qui tend vers end à mesure que le nombre d'éléments analysés augmente.
        internal fun estimatedFraction(parsed: Int, start: Float, end: Float): Float =
            ((end - start) * (1f - exp(-parsed / 15000.0).toFloat()) + start).coerceIn(start, end)
    }

    suspend fun loadM3U(
        url: String,
        profileId: String? = null,
        forceRefresh: Boolean = false,
        onProgress: ((ImportProgress) -> Unit)? = null,
        onClearCache: (() -> Unit)? = null
    ): Result<List<PlaylistItem>> = withContext(Dispatchers.IO) {
        // The lock is taken before the try, so the outer finally unlocks only a mutex this call
        // actually holds. It also keeps imports from running at the same time.
        importGate.lock()
        // This is set only after importStarted(), so importFinished() never runs for a call that
        // returned early or failed before that point.
        var importing = false
        try {
            try {
                val mainPid = profileId ?: getProfileId()
                if (!forceRefresh) {
                    val lastUrl = settingsRepository.getLastImportUrl(mainPid)
                    val lastTs = settingsRepository.getLastImportTimestamp(mainPid)
                    // Converts hours to milliseconds, so 24 becomes 86,400,000.
                    val updateInterval = updateIntervalHoursFor(mainPid) * 60 * 60 * 1000L
                    val isExpired = (System.currentTimeMillis() - lastTs) >= updateInterval
                    // An empty table counts as zero grouped items, which always forces a full
                    // import.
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
                            // Any network error or non-304 status counts as modified and falls
                            // through to a full download.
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
                            if (notModified) {
                                // Resetting the timestamp makes the next scheduled check wait a
                                // full interval.
                                settingsRepository.setLastImportTimestamp(mainPid, System.currentTimeMillis())
                                markProfileRefreshed(mainPid)
                                return@withContext Result.success(emptyList())
                            }
                        }
                    }
                }
                val mainProfile = runCatching {
                    sessionRepository.getProfiles().first().firstOrNull { it.id == mainPid }
                }.getOrNull()
                val mainName = mainProfile?.name?.takeIf { it.isNotBlank() } ?: "Source principale"
                // Sources additionnelles du profil actif, importées en plus de la principale.
                val extraSources = mainProfile?.extraM3uSources.orEmpty().filter { it.url.isNotBlank() }
                val multi = extraSources.isNotEmpty()
                val multiSourceNames = if (multi) mainName else null // nom de la source principale uniquement en multi-sources

                // Xtream natif : on utilise l'API du panel quand les identifiants sont
                // dérivables de l'URL get.php.
                val panel = panelXtreamDepuisGetPhp(url)
                var xtreamAuthFailure: CauseEchecPlaylist? = null
                if (panel != null) {
                    val xtreamResult = loginXtreamLocked(
                        panel.baseUrl,
                        panel.username,
                        panel.password,
                        mainPid,
                        onProgress,
                        onClearCache,
                        true,
                        true
                    )
                    if (xtreamResult.isSuccess) {
                        settingsRepository.setLastImportUrl(mainPid, url)
                        // The panel import yields no ETag, so clearing it stops later runs from
                        // making the HEAD check on a stale value.
                        settingsRepository.setLastImportEtag(mainPid, null)
                        return@withContext Result.success(emptyList())
                    } else {
                        // Only refused credentials or an expired subscription are kept. Any other
                        // panel failure falls back silently to the M3U download.
                        xtreamAuthFailure = (xtreamResult.exceptionOrNull() as? EchecPlaylistException)?.raison
                            ?.takeIf {
                                it == CauseEchecPlaylist.IDENTIFIANTS_REFUSES ||
                                    it == CauseEchecPlaylist.ABONNEMENT_EXPIRE
                            }
                        Log.w("PlaylistSyncManager", "API du panel injoignable pour cette URL get.php → repli sur le téléchargement M3U", xtreamResult.exceptionOrNull())
                    }
                }

                onProgress?.invoke(ImportProgress("Téléchargement de la playlist…", stage = ImportStage.DOWNLOADING))
                settingsRepository.setInitialWarmupDone(false)
                importStarted()
                importing = true
                val writer = DifferentialWriter(playlistDao.getProfileIdentities(mainPid), 1000)
                val seenIds = HashSet<String>(16384)

                val mainRes = importOneM3uSource(url, mainPid, multiSourceNames, seenIds, writer, onProgress)
                // When nothing was downloaded, existing rows are kept and success is returned.
                if (!mainRes.downloaded) {
                    // Rien n'a été téléchargé : si des données existent déjà, on les conserve ;
                    // sinon l'import échoue avec la cause connue.
                    if (playlistDao.countItems(mainPid) > 0) {
                        return@withContext Result.success(emptyList())
                    }
                    // A kept panel auth cause takes precedence over the download cause.
                    val raison = xtreamAuthFailure
                        ?: mainRes.echec
                        ?: CauseEchecPlaylist.INCONNUE
                    return@withContext Result.failure(
                        EchecPlaylistException(raison, "Failed to download M3U")
                    )
                }
                val allSeenIds = importerSourcesAdditionnelles(extraSources, mainPid, seenIds, writer, onProgress)
                // Flushing must come before deleteStale so that rows written in this run are not
                // counted as stale.
                writer.flushAll()
                // The ids come from every source, so rows from the extra sources survive. Stale
                // rows are removed only after all sources were imported.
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
                val pid = profileId ?: getProfileId()
                // With cached rows, any exception becomes success and the existing data is kept.
                if (playlistDao.countItems(pid) > 0) {
                    // Feed a du contenu (cache local) : garder le cache, abandonner la maj
                    Result.success(emptyList())
                } else {
                    // Premier import (rien en cache) : échec.
                    // On conserve l'annulation pour ne pas la transformer en CauseEchecPlaylist.
                    if (e is CancellationException) {
                        // Cancellation is passed through unchanged instead of being mapped to a
                        // CauseEchecPlaylist.
                        Result.failure(e)
                    } else {
                        Result.failure(e.versEchecPlaylist(context))
                    }
                }
            } finally {
                if (importing) importFinished()
            }
        } finally {
            importGate.unlock()
        }
    }

}

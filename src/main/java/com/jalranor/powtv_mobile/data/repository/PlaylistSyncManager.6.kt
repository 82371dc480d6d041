package com.jalranor.powtv_mobile.data.repository

import android.os.Process
import android.util.Log
import com.jalranor.powtv_mobile.data.local.PlaylistDao
import com.jalranor.powtv_mobile.data.model.ImportProgress
import com.jalranor.powtv_mobile.data.model.ImportStage
import com.jalranor.powtv_mobile.data.model.StreamType
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay

@Singleton
class PlaylistSyncManager
    @Inject
    constructor(
        private val playlistDao: PlaylistDao,
    ) {
        private companion object {
            const val TAG = "PlaylistSyncManager"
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
            // Both early returns skip the search index rebuild and never call onDone.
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
            // Assigned in every branch of the when below, so it can stay a val.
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
            // Progress is reported only while a sibling import runs. Otherwise this type imports
            // without reporting, and progressStart and progressEnd go unused for reporting.
            val reportProgress = if (siblingRunning) onProgress else null
            reportProgress?.invoke(ImportProgress("Import $label…", progressStart, ImportStage.IMPORTING, type))
            // On réessaie ce type avec un délai croissant en cas d'erreur réseau, au plus deux fois.
            var attempt = 0
            while (true) {
                try {
                    importXtreamStreams(baseUrl, username, password, apiPath, action, type, categoryMap, progressStart, progressEnd, label, reportProgress, playlistId)
                    break
                } catch (e: Exception) {
                    // Coroutine cancellation must propagate rather than count as a failed attempt,
                    // so it is rethrown before the retry check.
                    if (e is CancellationException) throw e
                    // Réessai uniquement si une IOException figure dans la chaîne des causes ;
                    // toute autre erreur est remontée telle quelle.
                    val transient = generateSequence<Throwable>(e) { it.cause }.any { it is IOException }
                    // Retries only on an IOException in the cause chain, so there are at most
                    // three calls in all. The first failure waits 2 s, the second waits 4 s, and
                    // the third is rethrown.
                    if (!transient || ++attempt > 2) throw e
                    Log.w(TAG, "Import $label coupe, nouvel essai ($attempt/2)")
                    delay(2_000L * attempt)
                }
            }
            // Reached only after a successful import. A final failure throws past the index
            // rebuild and onDone.
            rebuildSearchIndex()
            onDone?.invoke()
        }
    }

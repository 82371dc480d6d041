package com.jalranor.powtv_mobile.data.repository

import android.os.SystemClock
import android.util.Log
import com.jalranor.powtv_mobile.data.local.PlaylistDao
import com.jalranor.powtv_mobile.data.model.ImportProgress
import com.jalranor.powtv_mobile.data.model.ImportStage
import com.jalranor.powtv_mobile.data.model.identifiantsXtreamDepuisGetPhp
import com.jalranor.powtv_mobile.data.parser.M3UParser
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.util.CauseEchecPlaylist
import com.jalranor.powtv_mobile.util.causeDepuisCodeHttp
import java.io.BufferedInputStream
import java.io.InputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlin.math.exp
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import okhttp3.Request

@Singleton
class PlaylistSyncManager @Inject constructor(
    private val mediaOkHttpClient: OkHttpClient,
    private val playlistDao: PlaylistDao,
    private val sessionRepository: SessionRepository,
    private val m3uParser: M3UParser
) {
    companion object {
        private const val TAG = "PlaylistSyncManager"
        private const val BUFFERED_INPUT_BYTES = 16 * 1024
        private const val BATCH_SIZE = 1000
        private const val PROGRESS_MIN_BYTES = 512 * 1024L
        private const val PROGRESS_MIN_MS = 750L
        private const val SMART_ETA_CAP = 15_000.0

        /**
         * Eases from start toward end and never reaches it. With start 0.2 and end 0.8, 15 000
         * entries give 0.2 + 0.6 × 0.632 ≈ 0.58. Zero entries gives start, and the clamp keeps
         * negative counts at start.
         */
        internal fun estimatedFraction(parsed: Int, start: Float, end: Float): Float =
            (start + (end - start) * (1f - exp(-parsed / SMART_ETA_CAP).toFloat())).coerceIn(start, end)
    }

    // Detecte une URL de playlist qui est en fait un panneau Xtream genere via `get.php`
    // et en extrait les identifiants.
    private fun panelXtreamDepuisGetPhp(url: String): PanelXtream? =
        identifiantsXtreamDepuisGetPhp(url)?.let { PanelXtream(it.baseUrl, it.username, it.password) }

    // Pour un `get.php` Xtream, force `type=m3u_plus` afin d'obtenir les attributs
    // riches (logos, group-title). Les autres parametres sont conserves.
    private fun urlM3uEnrichie(url: String): String {
        if (!url.substringBefore('?').endsWith("get.php", ignoreCase = true)) return url
        if (!url.contains('?')) return url
        val base = url.substringBefore('?')
        val params = url.substringAfter('?')
        if (params.contains("type=m3u_plus", ignoreCase = true)) return url
        val parts = params.split('&').toMutableList()
        val typeIndex = parts.indexOfFirst { it.trim().startsWith("type=", ignoreCase = true) }
        // For example, get.php?username=a&type=m3u becomes get.php?username=a&type=m3u_plus. A URL
        // with no type parameter gets it appended.
        if (typeIndex >= 0) parts[typeIndex] = "type=m3u_plus" else parts.add("type=m3u_plus")
        val enrichi = "$base?${parts.joinToString("&")}"
        Log.i(TAG, "Playlist demandee en m3u_plus (attributs categories/logos)")
        return enrichi
    }

    // Telecharge, parse et persiste une source M3U en streaming, en capturant l'ETag
    // de la reponse et en signalant la progression de lecture.
    private suspend fun importOneM3uSource(
        srcUrl: String, pid: String, sourceTag: String, seenUrls: HashSet<String>,
        writer: DifferentialWriter, onProgress: ((ImportProgress) -> Unit)?
    ): M3uSourceResult {
        val request = Request.Builder()
            .url(urlM3uEnrichie(srcUrl))
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .build()
        val response = mediaOkHttpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            val failure = causeDepuisCodeHttp(response.code)
            // The response is closed here because the use block below is not reached on this path.
            response.close(); return M3uSourceResult(false, null, failure)
        }
        val body = response.body ?: run { response.close(); return M3uSourceResult(false, null, CauseEchecPlaylist.PAS_UNE_PLAYLIST) }
        val etag = response.header("ETag")

        return response.use {
            // contentLength is -1 when unknown, and then no READING progress is reported.
            val totalBytes = body.contentLength().takeIf { it > 0L }
            val parsedEntries = Ref.IntRef()
            val readBytes = Ref.LongRef()
            val lastEmittedAtBytes = Ref.LongRef()
            val lastEmittedAtMs = Ref.LongRef()
            val rawStream: InputStream = body.byteStream()
                .let { stream ->
                    if (totalBytes == null) stream else wrapProgressStream(stream) { bytes ->
                        readBytes.element = bytes
                        val nowMs = SystemClock.elapsedRealtime()
                        // Progress is reported only when at least 512 KiB and 750 ms have passed
                        // since the last report. The first report comes after 512 KiB.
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
                                current = parsedEntries.element
                            )
                        )
                    }
                }

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            val stream = BufferedInputStream(rawStream, BUFFERED_INPUT_BYTES)
            // The mark limit of 8192 covers the 4096-byte peek, so reset rewinds and the parser
            // still reads from the first byte.
            stream.mark(8192)
            val headerBytes = ByteArray(4096)
            // read returns -1 on an empty body, so clamping it gives an empty header string.
            val read = stream.read(headerBytes).coerceAtLeast(0)
            stream.reset()
            val headerDecodee = String(headerBytes, 0, read, Charsets.UTF_8)
            val isPlaylist = headerDecodee.contains("#EXT", ignoreCase = true)
            stream.use {
                m3uParser.parseStreaming(it) { entry ->
                    // Ignore les URLs deja vues, compte et ecrit les autres
                    if (seenUrls.add(entry.url)) {
                        parsedEntries.element++
                        writer.write(entry, pid, sourceTag)
                    }
                }
            }
            // The #EXT check only decides which failure cause is reported when nothing was
            // imported.
            if (parsedEntries.element == 0) M3uSourceResult(false, etag, if (isPlaylist) CauseEchecPlaylist.PLAYLIST_VIDE else CauseEchecPlaylist.PAS_UNE_PLAYLIST)
            else M3uSourceResult(true, etag)
        }
    }

    // Importe les sources M3U additionnelles d'un profil Xtream puis supprime les
    // entrees qui n'en font plus partie.
    internal suspend fun importExtraM3uSourcesForXtream(pid: String) {
        // An unknown profile, or a failed lookup, returns without touching stored entries.
        val profile = runCatching { sessionRepository.profiles.first().find { it.id == pid } }.getOrNull() ?: return
        val extras = profile.extraM3uSources.orEmpty().filter { it.url.isNotBlank() }
        val alreadyStored = playlistDao.getExtraSourceIdentities(pid)
        val writer = DifferentialWriter(alreadyStored, BATCH_SIZE)
        val seenUrls = HashSet<String>(8192)
        val importedSourceTags = importerSourcesAdditionnelles(extras, pid, seenUrls, writer, null)
        // Pending batches are written before stale entries are removed.
        writer.flushAll()
        writer.deleteStale(importedSourceTags, extras.isEmpty())
    }
}

package com.jalranor.powtv_mobile.data.repository

import android.os.SystemClock
import android.util.Log
import com.jalranor.powtv_mobile.data.api.XtreamApiService
import com.jalranor.powtv_mobile.data.model.ImportProgress
import com.jalranor.powtv_mobile.data.model.ImportStage
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.model.XtreamEpisode
import com.jalranor.powtv_mobile.data.model.XtreamSeriesInfoResponse
import com.jalranor.powtv_mobile.data.model.XtreamStream
import com.jalranor.powtv_mobile.data.model.XtreamVodInfoResponse
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlin.math.exp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class PlaylistSyncManager @Inject constructor(
    private val apiService: XtreamApiService
) {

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
         * The byte count is stored on every call, even when the report below is throttled away.
         */
        totalRead.element = bytesRead
        val now = SystemClock.elapsedRealtime()
        /**
         * Both gates must pass: a jump of 1 MiB within 750 ms is held back, and so is 750 ms with
         * less than 1 MiB read. The markers move only when a report is sent.
         */
        if (totalRead.element - lastTrackedRead.element < 1_048_576L) return
        if (now - lastTrackedTime.element < 750L) return
        lastTrackedRead.element = totalRead.element
        lastTrackedTime.element = now
        /**
         * Example: 5 MiB of 10 MiB read gives 0.5, which becomes 0.4 for the phase 0.2 to 0.6. A
         * total of 0 gives an infinite ratio, which is clamped to 1.
         */
        val rawFraction = (totalRead.element.toFloat() / total).coerceIn01()
        val scaledFraction = phaseStartFraction + rawFraction * (phaseEndFraction - phaseStartFraction)
        onProgress?.invoke(ImportProgress(
            message = "Import $typeLabel… $totalStreamsParsed",
            fraction = scaledFraction.coerceIn01(),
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
        // Cancellation is checked before the cause walk, so a cancelled import with an IOException
        // cause is rethrown without the connection-lost log.
        if (cause is CancellationException) throw cause
        // The whole cause chain is searched, so an IOException wrapped inside another exception
        // still ends the import.
        var walker: Throwable? = cause
        while (walker != null) {
            if (walker is IOException) {
                Log.w("PlaylistSyncManager", "Import $phase interrompu : connexion perdue (${walker.message})")
                throw cause
            }
            walker = walker.cause
        }
    }

    private fun inferXtreamType(stream: XtreamStream, fallback: StreamType): StreamType {
        // The substring checks run in order, so a type that contains both "series" and "movie"
        // resolves to SERIES.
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
        try {
            val response = apiService.getVodInfo(
                url = playerApiUrl,
                username = username,
                password = pass,
                vodId = vodId
            )
            // A non-2xx status, a null body or any thrown exception all yield null.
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
        
        // Seasons are sorted as numbers, so season 10 comes after season 2. Episodes within a
        // season are ordered by id. Season keys that are not integers are dropped, so their
        // episodes never match.
        val currentIndex = allEpisodes.indexOfFirst { it.id == currentEpisodeId }
        // Returns null when the id is unknown or the episode is the last one.
        return if (currentIndex != -1 && currentIndex < allEpisodes.size - 1) {
            allEpisodes[currentIndex + 1]
        } else {
            null
        }
    }

    // Formatage de l'URL pour s'assurer qu'elle finit par "/"
    private fun formatUrl(url: String): String {
        // An empty URL becomes "/".
        return if (!url.endsWith("/")) "$url/" else url
    }

    // -------------------------------------------------------------------------
    // Wrapper InputStream pour suivre la progression du téléchargement
    // -------------------------------------------------------------------------
    private fun wrapProgressStream(input: InputStream, onBytesRead: (Long) -> Unit): InputStream =
        object : InputStream() {

            // This is a running total, and the callback always receives the cumulative count.
            // Bytes passed over by skip() are not counted. Bytes read again after reset() are
            // counted again.
            private var totalBytesRead = 0L

            override fun read(): Int {
                val byte = input.read()
                if (byte != -1) {
                    totalBytesRead++
                    onBytesRead(totalBytesRead)
                }
                return byte
            }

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

            override fun available(): Int = input.available()

            override fun mark(readlimit: Int) = input.mark(readlimit)

            override fun markSupported(): Boolean = input.markSupported()

            override fun reset() = input.reset()

            override fun skip(n: Long): Long = input.skip(n)
        }

    private fun Float.coerceIn01(): Float = minOf(1f, maxOf(0f, this))

    companion object {
        // Estimated progress from the number of parsed streams:
        // 1 - e^(-n / 15 000), mapped into [phaseStart, phaseEnd].
        private fun estimatedFraction(totalStreamsParsed: Int, phaseStart: Float, phaseEnd: Float): Float {
            val STREAMS_SATURATION = 15_000.0
            // The value is always below 1, so the result never reaches phaseEnd. For example, n =
            // 15 000 gives 1 - e^-1 ≈ 0.632, which becomes ≈ 0.453 for the phase 0.2 to 0.6. For n
            // = 0 the result is phaseStart.
            val progress = 1f - exp(-totalStreamsParsed / STREAMS_SATURATION).toFloat()
            return (phaseStart + progress * (phaseEnd - phaseStart)).coerceIn(phaseStart, phaseEnd)
        }
    }
}

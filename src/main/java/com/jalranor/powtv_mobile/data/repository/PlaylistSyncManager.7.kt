package com.jalranor.powtv_mobile.data.repository

import android.os.SystemClock
import android.util.Log
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.jalranor.powtv_mobile.data.local.PlaylistDao
import com.jalranor.powtv_mobile.data.model.ImportProgress
import com.jalranor.powtv_mobile.data.model.ImportStage
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.model.XtreamStream
import java.io.InputStreamReader
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.yield
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

@Singleton
class PlaylistSyncManager @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val playlistDao: PlaylistDao,
    private val gson: Gson
) {
    companion object {
        private const val TAG = "PlaylistSyncManager"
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
        onFirstBatchCommitted: () -> Unit
    ) {
        // toHttpUrl throws IllegalArgumentException on a malformed URL, before any request is
        // made. The builder percent-encodes username, password and action.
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

        okHttpClient.newCall(request).execute().use { response ->
            // Attente de la reponse du serveur.
            val tReponseMs = android.os.SystemClock.elapsedRealtime() - importStartMs
            // A non-2xx status, a null body or an unknown top-level token returns quietly: no
            // exception, no FINISHED progress, and no flushAll or deleteStale.
            if (!response.isSuccessful) {
                Log.e(TAG, "Xtream import failed for $action: HTTP ${response.code}")
                return
            }
            val body = response.body ?: return
            // Taille inconnue (-1) : pas de progression par octets.
            val contentLength = body.contentLength().takeIf { it > 0 }
            var totalBytesRead = 0L
            var lastReportedPercent = -1L
            var parsedItems = 0
            var skippedItems = 0
            val baseInputStream = body.byteStream()

            val inputStreamToUse = if (contentLength != null) {
                wrapProgressStream(baseInputStream) { bytesRead ->
                    totalBytesRead += bytesRead
                    // Une remontee par point de pourcentage franchi.
                    val fraction = (totalBytesRead.toFloat() / contentLength).coerceIn01()
                    // Example: 512 KB read of 2048 KB gives fraction 0.25 and percent 25. With
                    // progressStart 0.2 and progressEnd 0.6, reported progress is 0.2 + 0.4 * 0.25
                    // = 0.3.
                    val percent = (fraction * 100).toLong()
                    if (percent != lastReportedPercent) {
                        lastReportedPercent = percent
                        // The item count in the label only reflects items parsed before this read,
                        // since reads run ahead of parsing.
                        onProgress?.invoke(
                            ImportProgress(
                                "Import $progressLabel : $parsedItems",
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
            var firstBatchCommitted = false

            // Apres 200 elements illisibles d'affilee, l'import s'arrete net.
            var elementsIllisiblesConsecutifs = 0
            // Seuls les 5 premiers elements illisibles sont journalises.
            var malformedLogged = 0

            val tIdentitesStartMs = android.os.SystemClock.elapsedRealtime()
            // Read once, before parsing, so the writer can tell inserts from updates against what
            // the profile already stores.
            val knownSources = playlistDao.getXtreamIdentities(streamType, profileId)
            val tIdentitesMs = android.os.SystemClock.elapsedRealtime() - tIdentitesStartMs
            val writer = DifferentialWriter(knownSources, 1000)

            val processStream: suspend (XtreamStream) -> Unit = { stream ->
                // Categorie sans nom : on la resout via la table des categories,
                // sinon on garde son identifiant comme libelle.
                val resolved = if (stream.categoryName.isNullOrBlank()) {
                    val name = categoryNameById[stream.categoryId] ?: stream.categoryId
                    stream.copy(categoryName = name)
                } else {
                    stream
                }
                writer.add(resolved)
                parsedItems++
                if (!firstBatchCommitted && writer.inseres + writer.modifies > 0) {
                    firstBatchCommitted = true
                    onFirstBatchCommitted()
                }
            }

            // Detection format : on peek le premier token.
            val firstToken = reader.peek()

            when (firstToken) {
                com.google.gson.stream.JsonToken.BEGIN_ARRAY -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        try {
                            val stream = gson.fromJson<XtreamStream>(reader, XtreamStream::class.java)
                            processStream(stream)
                            // Reset only on success, so the 200 limit counts consecutive failures,
                            // not total ones.
                            elementsIllisiblesConsecutifs = 0
                        } catch (e: Exception) {
                            abandonnerSiFluxMort(e, action)
                            elementsIllisiblesConsecutifs++
                            if (elementsIllisiblesConsecutifs >= 200) {
                                Log.w(TAG, "Import $action abandonne : 200 elements illisibles d'affilee")
                                throw e
                            }
                            skippedItems++
                            if (malformedLogged < 5) {
                                Log.w(TAG, "Skipped malformed Xtream item for $action: ${e.message}")
                                malformedLogged++
                            }
                            // If skipValue also fails, the reader position is unknown, so the
                            // original parse error is rethrown rather than the skip error.
                            try {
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
                            // The key is read and discarded. A failing nextName lands in the same
                            // catch as a bad value.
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
                            skippedItems++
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

            // Runs only after the whole array or object has been read. An early return or a
            // rethrown error skips both flushAll and deleteStale.
            writer.flushAll()
            writer.deleteStale()
            // Suspends so other coroutines can run. yield also throws if the coroutine was
            // cancelled, and then the final log and FINISHED progress are skipped.
            yield()

            // Total - attente reponse - identites - ecriture = part du reseau + analyse.
            val totalMs = android.os.SystemClock.elapsedRealtime() - importStartMs
            val ecritureMs = writer.ecritureMs
            // Example: total 5000, response wait 800, identities 200, writing 1500 gives 2500 ms
            // for network plus parsing.
            val reste = totalMs - tReponseMs - tIdentitesMs - writer.ecritureMs
            // Bytes are only counted through the progress wrapper. With an unknown content length
            // this logs -1, even for a full download.
            val octets = if (totalBytesRead > 0) totalBytesRead else -1L
            Log.i(
                "MesureImport",
                "$action : total=${totalMs} ms | attente reponse=${tReponseMs} ms | lecture des identites=${tIdentitesMs} ms | " +
                    "ecriture base=${ecritureMs} ms | " +
                    "reste (reseau + analyse)=${reste} ms | lus=${parsedItems} inseres=${writer.inseres} modifies=${writer.modifies} supprimes=${writer.supprimes} octets=$octets"
            )
            Log.i(TAG, "Xtream import $action completed: parsed=$parsedItems skipped=$skippedItems profile=$profileId")
            // Zero parsed items is flagged only for series. Other stream types log nothing extra.
            if (streamType == StreamType.SERIES && parsedItems == 0) {
                Log.w(TAG, "Xtream series import produced zero items. Check get_series response format for this provider.")
            }
            onProgress?.invoke(ImportProgress(
                "Import $progressLabel terminé",
                progressEnd.coerceIn01(),
                stage = ImportStage.FINISHED
            ))
        }
    }
}

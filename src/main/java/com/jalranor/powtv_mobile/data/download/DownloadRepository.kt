/*
 * Downloads videos to app storage for offline playback. It keeps the state of each download in a
 * StateFlow list and writes only finished downloads to a JSON index file. download loads the
 * index, then registers the entry under a mutex and streams the body to a file, updating progress
 * and a per-video notification as the percentage changes. On success it marks the entry complete
 * and rewrites the index. On error or cancellation it deletes the file and removes the entry.
 * getDownloads reads the index lazily on first collection and emits the list from then on.
 */
package com.jalranor.powtv_mobile.data.download

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.gson.Gson
import com.jalranor.powtv_mobile.core.R
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Téléchargements pour la lecture hors ligne : fichiers dans le stockage de l'appli, index des
 * téléchargements finis (JSON), progression en notification.
 */
@Singleton
class DownloadRepository @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * A plain OkHttpClient with default timeouts is used, and this client does not use the DNS
     * resolver that the EPG code uses.
     */
    private val client = OkHttpClient()
    private val gson = Gson()
    /**
     * The mutex guards loading the index, the check-and-register step in download and the index
     * write.
     */
    private val mutex = Mutex()

    /** null tant que l'index n'est pas lu. */
    private val telechargements = MutableStateFlow<List<MyDownload>?>(null)

    /**
     * Falls back to internal storage when external app storage is unavailable, creating the folder
     * there.
     */
    private val dossier: File
        get() = context.getExternalFilesDir(DOSSIER) ?: File(context.filesDir, DOSSIER).apply { mkdirs() }
    /**
     * The index always lives in internal storage, even when the video files are external.
     */
    private val index: File get() = File(context.filesDir, INDEX)

    /** Téléchargements finis et en cours. */
    fun getDownloads(): Flow<List<MyDownload>> =
        telechargements.onStart { charger() }.filterNotNull()

    /**
     * Télécharge [url] sous [title]. Vrai quand le fichier est complet, ou déjà téléchargé ou en
     * cours ; en cas d'échec, le fichier partiel est supprimé.
     */
    suspend fun download(videoId: String, title: String, url: String): Boolean = withContext(Dispatchers.IO) {
        // Loading first makes the duplicate check also see downloads finished in an earlier run.
        charger()
        val extension = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "mp4")
        // The file name comes only from videoId, so one id maps to exactly one file.
        val fichier = File(dossier, "$videoId.$extension")
        var courant = MyDownload(videoId, title, fichier.path)
        // The check and the registration share one lock, so two calls for the same id cannot both
        // start a download.
        val deja = mutex.withLock {
            telechargements.value.orEmpty().any { it.videoId == videoId }.also { if (!it) remplacer(courant) }
        }
        // An entry already in the list gives true without downloading, even when it is still in
        // progress.
        if (deja) return@withContext true
        notifierProgression(courant)
        try {
            // execute() blocks, which is acceptable because the block runs on Dispatchers.IO.
            client.newCall(Request.Builder().url(url).build()).execute().use { reponse ->
                if (!reponse.isSuccessful) throw IOException("HTTP ${reponse.code}")
                val corps = reponse.body ?: throw IOException("réponse vide")
                // contentLength() is -1 when the server gives no length, and progress then stays
                // at 0.
                val total = corps.contentLength()
                corps.byteStream().use { entree ->
                    fichier.outputStream().use { sortie ->
                        val tampon = ByteArray(64 * 1024)
                        var lus = 0L
                        while (true) {
                            // Cancellation is checked between reads, and the CancellationException
                            // it throws is handled below.
                            ensureActive()
                            val n = entree.read(tampon)
                            if (n < 0) break
                            sortie.write(tampon, 0, n)
                            lus += n
                            // Example: 50 MB read out of 200 MB gives 50 * 100 / 200 = 25.
                            val pourcent = if (total > 0) (lus * 100 / total).toInt() else 0
                            // The list and the notification are updated only when the whole
                            // percentage changes, so there are at most 101 updates.
                            if (pourcent != courant.progress) {
                                courant = courant.copy(progress = pourcent)
                                remplacer(courant)
                                notifierProgression(courant)
                            }
                        }
                    }
                }
            }
            // Only entries marked complete reach the index, so an interrupted download is not
            // listed after a restart.
            remplacer(courant.copy(progress = 100, isComplete = true))
            ecrireIndex()
            // The notification id is the hashCode of videoId, the same one used by the progress
            // and failure notifications.
            NotificationManagerCompat.from(context).cancel(videoId.hashCode())
            true
        } catch (e: IOException) {
            // A failed download is removed from the list together with its partial file, and a
            // failure notification replaces the progress one.
            abandonner(courant)
            notifierEchec(courant)
            false
        } catch (e: CancellationException) {
            abandonner(courant)
            NotificationManagerCompat.from(context).cancel(videoId.hashCode())
            throw e
        } catch (e: Exception) {
            abandonner(courant)
            notifierEchec(courant)
            false
        }
    }

    /**
     * The index is read only while the list is still null, so later calls do nothing and a missing
     * file gives an empty list.
     */
    private suspend fun charger() = mutex.withLock {
        if (telechargements.value == null) {
            telechargements.value = withContext(Dispatchers.IO) {
                if (index.exists()) gson.fromJson(index.readText(), Array<MyDownload>::class.java).toList()
                else emptyList()
            }
        }
    }

    /**
     * The entry with the same id is removed and the new one is appended, so an updated entry moves
     * to the end of the list.
     */
    private fun remplacer(d: MyDownload) =
        telechargements.update { liste -> liste.orEmpty().filter { it.videoId != d.videoId } + d }

    /**
     * The index is not rewritten here; it is only rewritten when a download finishes.
     */
    private fun abandonner(d: MyDownload) {
        File(d.filePath).delete()
        telechargements.update { liste -> liste.orEmpty().filter { it.videoId != d.videoId } }
    }

    /**
     * Writes only the complete entries, replacing the whole file.
     */
    private suspend fun ecrireIndex() = mutex.withLock {
        index.writeText(gson.toJson(telechargements.value.orEmpty().filter { it.isComplete }))
    }

    /**
     * The channel is created on each call, and creating a channel that already exists does not add
     * a second one.
     */
    private fun notification(d: MyDownload): NotificationCompat.Builder {
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(CANAL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(context.getString(R.string.download_channel_name))
                .setDescription(context.getString(R.string.download_channel_description))
                .build()
        )
        return NotificationCompat.Builder(context, CANAL)
            .setSmallIcon(R.drawable.ic_download)
            .setContentText(d.title)
    }

    /**
     * Progress 0 shows an indeterminate bar, which covers the case where the length is unknown.
     * The notification stays ongoing until it is cancelled or replaced.
     */
    private fun notifierProgression(d: MyDownload) {
        NotificationManagerCompat.from(context).notify(
            d.videoId.hashCode(),
            notification(d)
                .setContentTitle(context.getString(R.string.content_downloading))
                .setProgress(100, d.progress, d.progress == 0)
                .setOngoing(true)
                .build(),
        )
    }

    /**
     * This replaces the progress notification under the same id and is not marked ongoing, so the
     * user can dismiss it.
     */
    private fun notifierEchec(d: MyDownload) {
        NotificationManagerCompat.from(context).notify(
            d.videoId.hashCode(),
            notification(d).setContentTitle(context.getString(R.string.download_failed)).build(),
        )
    }

    /**
     * DOSSIER names the video folder, INDEX the JSON file in filesDir and CANAL the notification
     * channel id.
     */
    private companion object {
        const val DOSSIER = "downloads"
        const val INDEX = "telechargements.json"
        const val CANAL = "telechargements"
    }
}

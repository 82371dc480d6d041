/*
 * Supplies the sports calendar from three places in turn: the copy in memory, the sports.json
 * cached in app storage while it is under a day old, then a network download that rewrites that
 * file. One mutex serializes calls, so at most one download runs at a time. After a failed
 * download, further attempts wait thirty minutes, and the stale copy, if any, is returned
 * meanwhile.
 */
package com.jalranor.powtv_mobile.data.sport

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.jalranor.powtv_mobile.data.network.ServeurDeBase

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File
import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

@Singleton
class SportsDataRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    @Named("standard") private val client: OkHttpClient,
    private val gson: Gson
) {
    private val mutex = Mutex()
    private val fichier get() = File(context.filesDir, "sport/sports.json")

    // Mémoire, puis fichier local encore frais, puis réseau (espacé après un échec).
    suspend fun calendrier(): SportsFichier? = mutex.withLock {
        withContext(Dispatchers.IO) {
            val f = fichier
            val maintenant = System.currentTimeMillis()
            // Fresh means modified less than 24 hours ago: a file written 23 h ago is fresh, one
            // written 25 h ago is not.
            val frais = f.exists() && maintenant - f.lastModified() < TTL_MS

            // The memory copy is used only while the file is fresh, so a day-old copy triggers a
            // download attempt first.
            if (frais) {
                val memoire = enMemoire
                if (memoire != null) return@withContext memoire
                val local = lire(f)
                if (local != null) { enMemoire = local; return@withContext local }
            }

            // With dernierEchec at 0, the first attempt always passes. After a failure at time T,
            // the next attempt waits until more than T + 30 min.
            if (maintenant - dernierEchec > PAUSE_APRES_ECHEC_MS) {
                val recu = telecharger(f)
                if (recu != null) { enMemoire = recu; return@withContext recu }
                dernierEchec = maintenant
            }

            // Last resort after a skipped or failed download: the memory copy or the stale file,
            // or null when neither exists.
            enMemoire ?: lire(f)?.also { enMemoire = it }
        }
    }

    @Volatile private var enMemoire: SportsFichier? = null
    @Volatile private var dernierEchec: Long = 0

    /**
     * Any read or parse error yields null, and content whose version is below 1 is rejected.
     */
    private fun lire(f: File): SportsFichier? = runCatching {
        if (!f.exists()) return null
        gson.fromJson(f.readText(), SportsFichier::class.java)?.takeIf { it.version >= 1 }
    }.getOrNull()

    private fun telecharger(f: File): SportsFichier? = try {
        val request = Request.Builder()
            .url(ServeurDeBase.adresse(URL))
            .header("Accept", "application/json")
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.w(TAG, "sports.json : HTTP ${response.code}")
                null
            } else {
                val body = response.body ?: return null
                // Bodies that declare more than 2 MiB are refused; an unknown length reports -1
                // and passes this check.
                if (body.contentLength() > TAILLE_MAX) return null
                val brut = body.string()
                val recu = gson.fromJson(brut, SportsFichier::class.java)
                if (recu == null || recu.version < 1) return null
                f.parentFile?.mkdirs()
                // Writing to a temporary file and then renaming it means sports.json is never left
                // half-written. If the rename fails, the old file is deleted and the rename is
                // tried once more.
                val tmp = File(f.parentFile, "sports.json.tmp")
                tmp.writeText(brut)
                if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
                recu
            }
        }
    } catch (e: Exception) {
        // Coroutine cancellation is rethrown so it is not swallowed as a download failure.
        if (e is CancellationException) throw e
        Log.w(TAG, "sports.json indisponible : ${e.message}")
        null
    }

    companion object {
        private const val TAG = "SportHub"
        const val URL = "https://sports-data.example/sports.json"
        /**
         * One day, thirty minutes and 2 MiB, in milliseconds and bytes.
         */
        private const val TTL_MS = 24L * 60 * 60 * 1000
        private const val PAUSE_APRES_ECHEC_MS = 30L * 60 * 1000
        private const val TAILLE_MAX = 2L * 1024 * 1024
    }
}

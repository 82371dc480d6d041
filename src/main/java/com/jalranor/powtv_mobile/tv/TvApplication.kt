package com.jalranor.powtv_mobile.tv

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import coil.Coil
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.jalranor.powtv_mobile.data.auth.VerificateurLiaisonCompte
import com.jalranor.powtv_mobile.data.network.Ipv4DAbord
import com.jalranor.powtv_mobile.data.playback.SynchroLecture
import com.jalranor.powtv_mobile.data.trakt.TraktSyncWorker
import dagger.hilt.android.HiltAndroidApp
import java.io.File
import javax.inject.Inject
import okhttp3.OkHttpClient

/**
 * Application Android TV : démarre la vérification de liaison du compte, la synchro de lecture
 * et la synchro Trakt, et fournit le chargeur d'images Coil.
 */
@HiltAndroidApp
class TvApplication : Hilt_TvApplication(), ImageLoaderFactory {
    @Inject lateinit var synchroLecture: SynchroLecture
    @Inject lateinit var verificateurLiaisonCompte: VerificateurLiaisonCompte

    override fun onCreate() {
        // Hilt injects the lateinit fields during super.onCreate(), so they must not be used
        // before it.
        super.onCreate()
        verificateurLiaisonCompte.demarre()
        synchroLecture.demarrer(this)
        // Planifie la synchro Trakt en arrière-plan.
        TraktSyncWorker.schedule(this)
    }

    /**
     * Coil : les caches mémoire et DISQUE sont dimensionnés dynamiquement selon la classe
     * mémoire de la box.
     */
    override fun newImageLoader(): ImageLoader {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A fifth of largeMemoryClass (in MB), clamped to 16–80 MB. For example, 256 MB gives
        // about 51 MB, 512 gives 80, and 64 gives 16. The 80 MB ceiling keeps toInt() from
        // overflowing.
        val memCacheBytes = maxOf(
            16L * 1024 * 1024,
            minOf(80L * 1024 * 1024, (am.largeMemoryClass.toLong() * 1024 * 1024) / 5)
        )
        // Boxes with at least 96 MB of largeMemoryClass get a 200 MB disk cache, and the others
        // get 120 MB.
        val diskCacheBytes = if (am.largeMemoryClass >= 96) 200L * 1024 * 1024 else 120L * 1024 * 1024
        return ImageLoader.Builder(this)
            .memoryCache { MemoryCache.Builder(this).maxSizeBytes(memCacheBytes.toInt()).build() }
            .diskCache {
                DiskCache.Builder()
                    .directory(File(this.cacheDir, "coil_cache"))
                    .maxSizeBytes(diskCacheBytes)
                    .build()
            }
            .allowRgb565(true)
            .respectCacheHeaders(false)
            // Résolution DNS IPv4 d'abord (Ipv4DAbord).
            .okHttpClient { OkHttpClient.Builder().dns(Ipv4DAbord()).build() }
            .build()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // This threshold also matches the higher levels, including the critical, UI-hidden and
        // background ones, so images cached in memory are dropped in all those cases.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            Coil.imageLoader(this).memoryCache?.clear()
        }
    }
}

package com.jalranor.powtv_mobile.data.repository

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.google.gson.Gson
import com.jalranor.powtv_mobile.data.api.XtreamApiService
import com.jalranor.powtv_mobile.data.epg.EpgSyncWorker
import com.jalranor.powtv_mobile.data.local.AppDatabase
import com.jalranor.powtv_mobile.data.local.ItemIdentity
import com.jalranor.powtv_mobile.data.local.PlaylistDao
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.XtreamSeriesInfoResponse
import com.jalranor.powtv_mobile.data.parser.M3UParser
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient
import kotlin.math.exp
import kotlin.ranges.coerceIn

@Singleton
class PlaylistSyncManager @Inject constructor(
    private val apiService: XtreamApiService,
    @Named("standard") private val okHttpClient: OkHttpClient,
    @Named("media") private val mediaOkHttpClient: OkHttpClient,
    private val appDatabase: AppDatabase,
    private val playlistDao: PlaylistDao,
    private val gson: Gson,
    private val settingsRepository: SettingsRepository,
    private val sessionRepository: SessionRepository,
    @ApplicationContext private val context: Context
) {
    /**
     * Suivi des imports en cours, exposé aux observateurs via [isImporting].
     */
    private val _isImporting = MutableStateFlow(false)
    val isImporting: StateFlow<Boolean> = _isImporting.asStateFlow()
    private val importDepth = AtomicInteger(0)
    private val activeImportProfiles = Collections.synchronizedSet(HashSet<String>())
    // Sérialise les imports : un seul import à la fois.
    private val importGate = Mutex()

    // Cache borné des infos de séries, l'entrée la moins récemment utilisée est évincée en premier.
    private val seriesInfoCache: MutableMap<String, XtreamSeriesInfoResponse> = Collections.synchronizedMap(
        object : LinkedHashMap<String, XtreamSeriesInfoResponse>(16, 0.75f, true) {
            // Access order (third constructor argument) makes reads refresh recency, and the map
            // never holds more than MAX_SERIES_CACHE entries.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, XtreamSeriesInfoResponse>?): Boolean =
                size > MAX_SERIES_CACHE
        }
    )

    private fun importStarted() {
        // Only the first of overlapping imports suspends EPG sync, and later ones just raise the
        // depth.
        if (importDepth.incrementAndGet() == 1) EpgSyncWorker.suspendre(context)
        _isImporting.value = true
    }

    private fun importFinished() {
        // Resetting to 0 keeps extra finish calls from leaving a negative depth, and any call at
        // or below zero re-enqueues EPG sync.
        if (importDepth.decrementAndGet() <= 0) {
            importDepth.set(0)
            _isImporting.value = false
            // Relance la synchro EPG une fois le dernier import terminé.
            EpgSyncWorker.enqueue(context, null, false, 30L)
        }
    }

    /**
     * Falls back to 24 when the profile is missing, has no interval, or the lookup throws.
     */
    private suspend fun updateIntervalHoursFor(pid: String): Int =
        runCatching {
            sessionRepository.getProfiles().first().firstOrNull { it.id == pid }?.updateInterval
        }.getOrNull() ?: 24

    private suspend fun markProfileRefreshed(pid: String) {
        runCatching {
            // This return exits quietly when the profile is absent, and update failures are
            // swallowed by runCatching.
            val profile = sessionRepository.getProfiles().first().firstOrNull { it.id == pid } ?: return
            sessionRepository.updateProfile(profile.copy(lastUpdated = System.currentTimeMillis()))
        }
    }

    private var bgImportJob: Job? = null
    private var bgImportProfileId: String? = null
    private val m3uParser = M3UParser()
    /**
     * SupervisorJob keeps one failed child from cancelling the other sync jobs.
     */
    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun rebuildSearchIndex() {
        val t0 = SystemClock.elapsedRealtime()
        // A failed rebuild is only logged, and the duration is logged either way.
        runCatching {
            appDatabase.openHelper.writableDatabase
                .execSQL("INSERT INTO `playlist_items_fts`(`playlist_items_fts`) VALUES('rebuild')")
        }.onFailure { Log.w("PlaylistSyncManager", "FTS rebuild échoué: ${it.message}") }
        // Durée de reconstruction de l'index FTS.
        Log.i("MesureImport", "index de recherche reconstruit en ${SystemClock.elapsedRealtime() - t0} ms")
    }

    /**
     * Weights 4/2/1 give a range of 0..7, and a favorite alone outranks personal list plus tmdbId
     * (3).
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
        var h = 5381L
        // djb2 step h = h*33 + c, wrapping on Long overflow. For "a" (code 97): 5381*33 + 97 =
        // 177670.
        for (c in sb) h = (h shl 5) + h + c.code
        // Unsigned rendering keeps a wrapped negative hash from gaining a minus sign.
        return java.lang.Long.toUnsignedString(h, 36)
    }

    private suspend fun getProfileId(): String {
        // Returns an empty string, not null, when no profile is active.
        return sessionRepository.getActiveProfile().first()?.id ?: ""
    }

    companion object {
        private const val DEFAULT_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

        // Nombre d'items par lot d'import.
        private const val IMPORT_BATCH_SIZE = 1000
        private const val MAX_SERIES_CACHE = 30

        // Progression estimée entre start et end, qui tend vers end à mesure que parsed augmente.
        private fun estimatedFraction(parsed: Int, start: Float, end: Float): Float =
            ((end - start) * (1f - exp(-parsed / 15000.0).toFloat()) + start).coerceIn(start, end)
    }
}

package com.jalranor.powtv_mobile.data.repository

import android.app.ActivityManager
import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.data.session.SessionRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

/**
 * Refresh de playlist périodique en arrière-plan.
 *
 * Actualise silencieusement la playlist M3U / Xtream du profil actif, sauf si
 * un import est déjà en cours. Conditionné au réseau + batterie
 * (via la `Constraints` du [schedule]).
 *
 * Best-effort : une [IOException] → [Result.retry] (WorkManager rejoue plus
 * tard), toute autre erreur → [Result.failure].
 *
 * Dépendances obtenues via un [EntryPoint] Hilt.
 */
class PlaylistSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface PlaylistSyncEntryPoint {
        fun playlistRepository(): PlaylistRepository
        fun sessionRepository(): SessionRepository
    }

    override suspend fun doWork(): Result {
        // ── Garde mémoire ────────────────────────────────────────────────────
        // En cas de mémoire basse, on demande un retry (WorkManager rejouera plus tard).
        if (isLowOnMemory()) {
            android.util.Log.w("PlaylistSyncWorker", "Refresh playlist différé : mémoire basse")
            return Result.retry()
        }
        return try {
            val appContext = applicationContext
            // WorkManager creates this worker without Hilt injection, so dependencies come from
            // the singleton component through this entry point.
            val ep = EntryPointAccessors.fromApplication(appContext, PlaylistSyncEntryPoint::class.java)
            val repo = ep.playlistRepository()

            // On n'agit que s'il y a un profil actif.
            val session = ep.sessionRepository()
            // A missing active profile, or an id with no matching profile, is not an error.
            // Success ends this run and the next period checks again.
            val profileId = session.getActiveProfileId().first() ?: return Result.success()
            val profile = session.getProfiles().first().firstOrNull { it.id == profileId }
                ?: return Result.success()

            // Import déjà en cours → on ne perturbe rien.
            if (repo.isImporting.value) return Result.success()

            // A login type with a blank URL does nothing and still reports success. Missing Xtream
            // credentials are passed as empty strings.
            if (profile.loginType == LoginType.XTREAM && !profile.xtreamBaseUrl.isNullOrBlank()) {
                repo.refreshXtreamIfNeeded(
                    baseUrl = profile.xtreamBaseUrl!!,
                    username = profile.xtreamUsername ?: "",
                    password = profile.xtreamPassword ?: "",
                    profileId = profile.id,
                    force = false,
                )
            } else if (profile.loginType == LoginType.M3U && !profile.m3uUrl.isNullOrBlank()) {
                repo.loadM3U(url = profile.m3uUrl!!, profileId = profile.id, clearExisting = false)
            }
            Result.success()
        } catch (e: Exception) {
            android.util.Log.e("PlaylistSyncWorker", "Refresh playlist périodique échoué", e)
            // Only IOException is retried, with the exponential backoff starting at 10 s that
            // schedule sets. Any other exception ends this run as failure.
            if (e is IOException) Result.retry() else Result.failure()
        }
    }

    /** Vrai si l'OS signale un manque mémoire ; faux en cas d'erreur. */
    private fun isLowOnMemory(): Boolean = try {
        val am = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        if (am == null) false else {
            val info = ActivityManager.MemoryInfo()
            am.getMemoryInfo(info)
            info.lowMemory
        }
    } catch (_: Throwable) {
        // If memory info cannot be read, the refresh is not held back.
        false
    }

    companion object {
        private const val UNIQUE_WORK = "playlist-auto-refresh"

        /**
         * Planifie le refresh périodique toutes les [intervalHours] heures
         * (au moins 1 h).
         */
        fun schedule(context: Context, intervalHours: Int) {
            // Values below 1 become 1 h. With 6, the first run comes 6 h after scheduling, not at
            // once. Later runs come about every 6 h, only while the network is connected and the
            // battery is not low.
            val hours = intervalHours.coerceAtLeast(1).toLong()
            val request = PeriodicWorkRequestBuilder<PlaylistSyncWorker>(hours, TimeUnit.HOURS)
                .setInitialDelay(hours, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresBatteryNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000L, TimeUnit.MILLISECONDS)
                .build()
            // La planification est best-effort : on ignore en cas d'échec.
            try {
                // UPDATE means a later call, for instance with a new interval, changes the single
                // work named UNIQUE_WORK instead of adding a second one.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    UNIQUE_WORK, ExistingPeriodicWorkPolicy.UPDATE, request,
                )
            } catch (e: Throwable) {
                android.util.Log.w("PlaylistSyncWorker", "schedule échoué (ignoré): ${e.message}")
            }
        }
    }
}

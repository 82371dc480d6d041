package com.jalranor.powtv_mobile.data.epg

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.session.SessionRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Mise à jour du Guide TV en arrière-plan via WorkManager, sous contraintes
 * (réseau connecté + batterie non faible).
 */
class EpgSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /** Accès aux dépendances Hilt depuis un Worker (pas d'injection constructeur). */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface EpgSyncEntryPoint {
        fun epgRepository(): EpgRepository
        fun playlistRepository(): PlaylistRepository
        fun sessionRepository(): SessionRepository
    }

    override suspend fun doWork(): Result {
        // Mémoire basse : on diffère (retry) sans échec visible.
        if (isLowOnMemory()) {
            Log.w(TAG, "Refresh EPG différé : mémoire basse")
            return abandonneOuReessaie("mémoire basse")
        }
        val forcer = inputData.getBoolean(KEY_FORCE, false)
        val profileIdHint = inputData.getString(KEY_PROFILE_ID)

        return try {
            val di = EntryPointAccessors.fromApplication(
                applicationContext,
                EpgSyncEntryPoint::class.java,
            )
            val sessionRepository = di.sessionRepository()

            // Résout le profil : celui passé à l'enqueue, sinon le profil actif.
            val profil = profileIdHint
                ?.let { id -> sessionRepository.profiles.first().find { it.id == id } }
                ?: sessionRepository.activeProfile.first()

            if (profil == null) {
                Log.w(TAG, "Aucun profil pour le refresh EPG")
                // Success, not retry, because a retry with no profile would find none again.
                return Result.success()
            }
            if (!profil.showEpg) {
                // Guide TV désactivé pour ce profil.
                return Result.success()
            }

            // Sauf refresh forcé, on attend que la playlist soit chargée avant
            // de lancer le guide TV.
            if (!forcer) {
                val playlistImportee = di.playlistRepository().isImporting
                // The current value is checked first, so the logs and the wait only happen while
                // an import is actually running.
                if (playlistImportee.value) {
                    Log.i(TAG, "Guide TV en attente : la playlist se charge")
                    // This wait is bounded at ATTENTE_PLAYLIST_MS, which is 8 * 60 * 1000 =
                    // 480_000 ms. On timeout the run goes through the retry budget.
                    val fini = withTimeoutOrNull(ATTENTE_PLAYLIST_MS) {
                        playlistImportee.first { !it }
                    }
                    if (fini == null) {
                        Log.i(TAG, "Playlist toujours en chargement : guide TV reporté")
                        return abandonneOuReessaie("playlist en chargement")
                    }
                    Log.i(TAG, "Playlist chargée : début du guide TV")
                }
            }

            // Déduplication : si un refresh EPG tourne déjà, n'en lance pas un
            // second en parallèle, sauf refresh forcé explicite.
            val epgRepository = di.epgRepository()
            // A forced refresh skips this wait and may run alongside one already in progress.
            if (!forcer && epgRepository.loading.value) {
                Log.i(TAG, "Guide TV déjà en cours de mise à jour : attente")
                // Don't return success — the running refresh might fail and
                // nobody would retry. Wait for it to finish, then refresh.
                withTimeoutOrNull(ATTENTE_PLAYLIST_MS) {
                    epgRepository.loading.first { !it }
                } ?: return abandonneOuReessaie("guide déjà en cours")
            }
            // Tolérance de l'intervalle (déclenchement périodique) ; 0 par
            // défaut pour les autres déclenchements.
            val margeMs = inputData.getLong(KEY_MARGE, 0L)
            val rafraichi = epgRepository.refreshEpg(profil, forcer, margeMs)
            // Retry if refresh explicitly refused.
            if (rafraichi) Result.success() else abandonneOuReessaie("refreshEpg a refusé")
        } catch (e: Exception) {
            Log.e(TAG, "Refresh EPG échoué", e)
            // Only IOException is treated as transient and retried. Any other exception fails the
            // work at once, with no retry.
            if (e is IOException) abandonneOuReessaie("réseau") else Result.failure()
        }
    }

    private fun abandonneOuReessaie(motif: String): Result {
        // runAttemptCount starts at 0, so with MAX_TENTATIVES = 4 runs 0 to 3 retry and run 4
        // gives up. That is five runs in all, which the log reports as runAttemptCount + 1.
        if (runAttemptCount >= MAX_TENTATIVES) {
            Log.w(
                TAG,
                "Refresh EPG abandonné après ${runAttemptCount + 1} tentatives ($motif)",
            )
            // Giving up returns success, not failure, so the worker ends without a failed status
            // after the last attempt.
            return Result.success()
        }
        return Result.retry()
    }

    private fun isLowOnMemory(): Boolean = try {
        val activityManager =
            applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val info = ActivityManager.MemoryInfo()
        activityManager?.getMemoryInfo(info)
        // If the service cast yields null, info is never filled in and lowMemory keeps its default
        // of false.
        info.lowMemory
    } catch (_: Throwable) {
        false
    }

    companion object {
        private const val TAG = "EpgSyncWorker"

        /** Préfixe du nom de travail unique par profil. */
        private const val UNIQUE_PREFIX = "epg-sync-"

        /** Tag commun à tous les Workers EPG one-shot, quel que soit le profil
         *  (voir [enqueue] / [suspendre]). */
        private const val TAG_TRAVAIL = "epg-sync"
        private const val KEY_FORCE = "force"
        private const val KEY_PROFILE_ID = "profile_id"
        private const val KEY_MARGE = "marge_ms"

        /** Nom unique du déclenchement périodique. */
        private const val UNIQUE_PERIODIQUE = "epg-auto-refresh"

        private const val ATTENTE_PLAYLIST_MS = 8 * 60 * 1000L
        private const val MAX_TENTATIVES = 4

        /** Délai par défaut avant l'exécution d'un refresh planifié. */
        private const val DEFAULT_INITIAL_DELAY_SECONDS = 30L

        /**
         * Planifie (ou remplace) le déclenchement périodique du
         * rafraîchissement EPG.
         *
         * - Unique sous [UNIQUE_PERIODIQUE] + [ExistingPeriodicWorkPolicy.UPDATE] :
         *   réappliquer un nouvel intervalle remplace le déclenchement courant.
         * - Contraintes : réseau connecté et `setRequiresBatteryNotLow(true)`.
         * - Premier déclenchement décalé de l'intervalle + 20 minutes.
         */
        fun planifier(context: Context, intervalHours: Int) {
            // Zero or negative intervals are raised to 1 hour before building the periodic
            // request.
            val bornees = intervalHours.coerceAtLeast(1)
            // The first run is delayed by the interval plus 20 minutes. For example, 6 h gives 6 *
            // 60 + 20 = 380 minutes.
            val requete = PeriodicWorkRequestBuilder<EpgPeriodiqueWorker>(
                bornees.toLong(),
                TimeUnit.HOURS,
            )
                // Intervalle + 20 min, en minutes.
                .setInitialDelay(bornees * 60L + 20, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresBatteryNotLow(true)
                        .build(),
                )
                .build()
            try {
                // UPDATE keeps a single periodic entry under this name and applies the new
                // interval and constraints to it.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    UNIQUE_PERIODIQUE,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    requete,
                )
            } catch (t: Throwable) {
                android.util.Log.w("EpgSyncWorker", "planification du guide échouée (ignorée): ${t.message}")
            }
        }

        /** Marge (ms) tolérée autour du prochain créneau : un quart de
         *  l'intervalle, plafonné à une heure. */
        internal fun margePeriodique(intervalHours: Int): Long {
            // This is a quarter of the interval in minutes, capped at 60. For example, 2 h gives
            // 30 min (1_800_000 ms), 6 h gives 90 min capped to 60 min (3_600_000 ms), and 0 or a
            // negative value gives 15 min.
            val marge = (intervalHours.coerceAtLeast(1) * 15L).coerceAtMost(60L)
            return marge * 60_000L
        }

        /**
         * Planifie un refresh EPG pour ce profil.
         *
         * @param force si true, transmis à `refreshEpg` et le nom unique passe
         *   à `REPLACE`.
         * @param initialDelaySeconds délai avant l'exécution (par défaut
         *   [DEFAULT_INITIAL_DELAY_SECONDS]).
         * @param margeMs tolérance de l'intervalle pour le déclenchement
         *   périodique.
         */
        fun enqueue(
            context: Context,
            profileId: String?,
            force: Boolean = false,
            initialDelaySeconds: Long = DEFAULT_INITIAL_DELAY_SECONDS,
            margeMs: Long = 0L,
        ) {
            // These keys must match the ones doWork reads. A missing key falls back to false, null
            // or 0.
            val data = Data.Builder()
                .putBoolean(KEY_FORCE, force)
                .putString(KEY_PROFILE_ID, profileId)
                .putLong(KEY_MARGE, margeMs)
                .build()
            val requete = OneTimeWorkRequestBuilder<EpgSyncWorker>()
                .setInputData(data)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        // Pas de refresh EPG sur batterie faible.
                        .setRequiresBatteryNotLow(true)
                        .build(),
                )
                .setInitialDelay(initialDelaySeconds.coerceAtLeast(0), TimeUnit.SECONDS)
                .addTag(TAG_TRAVAIL)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000L, TimeUnit.MILLISECONDS)
                .build()
            try {
                // REPLACE pour un sync forcé, KEEP sinon : déclenchements
                // redondants ignorés. Le nom unique dépend du profil, donc le
                // REPLACE d'un profil n'annule pas le Worker d'un autre.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    uniqueName(profileId),
                    if (force) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                    requete,
                )
            } catch (t: Throwable) {
                android.util.Log.w("EpgSyncWorker", "enqueue échoué (ignoré): ${t.message}")
            }
        }

        /**
         * Annule tous les refreshes EPG one-shot (tag [TAG_TRAVAIL]).
         * Les erreurs WorkManager sont ignorées.
         */
        fun suspendre(context: Context) {
            try {
                // Only one-shot requests carry this tag, so the periodic request from planifier
                // stays scheduled.
                WorkManager.getInstance(context).cancelAllWorkByTag(TAG_TRAVAIL)
            } catch (t: Throwable) {
                android.util.Log.w("EpgSyncWorker", "suspension du guide échouée (ignorée): ${t.message}")
            }
        }

        /** Nom de travail borné au profil : REPLACE/KEEP ne concerne que CE profil. */
        private fun uniqueName(profileId: String?): String = UNIQUE_PREFIX + (profileId ?: "")
    }
}

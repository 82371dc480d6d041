package com.jalranor.powtv_mobile.data.epg

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.flow.first

// Déclenche périodiquement la synchronisation du guide (EPG) du profil actif,
// via EpgSyncWorker.enqueue. Les échecs sont journalisés sans faire échouer le travail.
class EpgPeriodiqueWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        return try {
            val repository = EntryPointAccessors
                .fromApplication(applicationContext, EpgSyncWorker.EpgSyncEntryPoint::class.java)
                .sessionRepository()
            // A missing active profile, or one no longer in the list, ends the run as success, so
            // nothing is retried.
            val activeId = repository.activeProfileId.first() ?: return Result.success()
            val profile = repository.profiles.first().firstOrNull { it.id == activeId }
                ?: return Result.success()
            // Pas de guide chez ce profil : rien à rafraîchir.
            if (!profile.showEpg) return Result.success()
            EpgSyncWorker.enqueue(
                applicationContext, activeId,
                false, 0L,
                // Marge dérivée de l'intervalle de mise à jour du profil.
                EpgSyncWorker.margePeriodique(profile.updateInterval)
            )
            Result.success()
        } catch (e: Exception) {
            Log.w("EpgPeriodique", "déclenchement du guide échoué : ${e.message}")
            Result.success()
        }
    }
}

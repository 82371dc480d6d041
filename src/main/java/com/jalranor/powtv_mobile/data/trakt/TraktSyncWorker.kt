package com.jalranor.powtv_mobile.data.trakt

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit

/** Sincronizacion periodica con Trakt : envia la cola de escrituras y recarga vistos y watchlist. */
class TraktSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface TraktSyncEntryPoint {
        fun traktRepository(): TraktRepository
    }

    override suspend fun doWork(): Result {
        EntryPointAccessors.fromApplication(applicationContext, TraktSyncEntryPoint::class.java)
            .traktRepository().sync()
        return Result.success()
    }

    companion object {
        private const val UNIQUE_WORK = "trakt-sync"

        /** Cada hora con red ; KEEP : llamarlo en cada arranque no reinicia el plazo. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<TraktSyncWorker>(1, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(UNIQUE_WORK, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}

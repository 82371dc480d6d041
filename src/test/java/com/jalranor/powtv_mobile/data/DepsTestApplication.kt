/*
 * Robolectric application for the receiver and service tests. It implements
 * `GeneratedComponentManager`, so Hilt entry-point lookups that take the application's generated
 * component get a hand-built object implementing each `Deps` interface. That object hands out the
 * application's lazily built repositories. `attendre` is a polling helper: it alternates checking
 * a condition with draining the main looper.
 */
package com.jalranor.powtv_mobile.data

import android.app.Application
import android.os.Looper
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import com.google.gson.Gson
import com.jalranor.powtv_mobile.data.recording.RecordingAlarmReceiver
import com.jalranor.powtv_mobile.data.recording.RecordingBootReceiver
import com.jalranor.powtv_mobile.data.recording.RecordingRepository
import com.jalranor.powtv_mobile.data.recording.RecordingService
import com.jalranor.powtv_mobile.data.reminder.ReminderAlarmReceiver
import com.jalranor.powtv_mobile.data.reminder.ReminderRepository
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import okhttp3.OkHttpClient
import org.robolectric.Shadows.shadowOf

/**
 * Application des tests des récepteurs et du service : leurs points d'entrée Hilt lus sur un
 * composant fait main (aucun processeur Hilt ne tourne), avec les vrais dépôts.
 */
class DepsTestApplication : Application(), GeneratedComponentManager<Any> {
    /**
     * Created on the first request, so the DataStore exists only in tests that reach a receiver or
     * service. Every later caller gets the same instance.
     */
    val recordingRepository by lazy {
        RecordingRepository(this, PreferenceDataStoreFactory.create { preferencesDataStoreFile("settings") }, Gson())
    }
    val reminderRepository by lazy {
        ReminderRepository(this, PreferenceDataStoreFactory.create { preferencesDataStoreFile("playback") })
    }

    /**
     * One object implements all four entry-point interfaces plus `GeneratedComponent`, so a cast
     * to any of them succeeds.
     */
    private val composant = object : GeneratedComponent,
        RecordingAlarmReceiver.Deps,
        RecordingBootReceiver.Deps,
        RecordingService.HiltDeps,
        ReminderAlarmReceiver.Deps {
        override fun recordingRepository() = this@DepsTestApplication.recordingRepository
        override fun reminderRepository() = this@DepsTestApplication.reminderRepository
        // Returns a new client on every call.
        override fun mediaOkHttp() = OkHttpClient()
    }

    override fun generatedComponent(): Any = composant
}

/** Attend [condition] (travail sur Dispatchers.IO) en laissant tourner le fil principal. */
fun attendre(delaiMs: Long = 10_000, condition: () -> Boolean) {
    // The deadline is fixed once. For example, the default 10,000 ms allows at most about 500
    // rounds of 20 ms sleep.
    val limite = System.currentTimeMillis() + delaiMs
    while (!condition()) {
        // The condition is checked before the deadline, so one that is already true returns even
        // with `delaiMs = 0`. Past the deadline, `check` throws `IllegalStateException`.
        check(System.currentTimeMillis() < limite) { "condition non remplie en $delaiMs ms" }
        // Runs tasks posted to Robolectric's main looper, which would otherwise sit queued while
        // this thread waits.
        shadowOf(Looper.getMainLooper()).idle()
        // Gives background threads time to make progress before the next check.
        Thread.sleep(20)
    }
}

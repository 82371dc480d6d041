/*
 * Receives the alarm armed for a scheduled recording and looks the recording up by key in
 * RecordingRepository on an IO coroutine. It starts the recording service in the foreground only
 * if the recording still exists and has not reached its stop time.
 */
package com.jalranor.powtv_mobile.data.recording

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Alarme au début d'un programme à enregistrer : lance [RecordingService]. */
class RecordingAlarmReceiver : BroadcastReceiver() {

    /** Accès aux dépendances Hilt depuis un récepteur (pas d'injection). */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Deps {
        fun recordingRepository(): RecordingRepository
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Without the key extra there is nothing to look up, so the broadcast is dropped.
        val key = intent.getStringExtra(EXTRA_CLE) ?: return
        // goAsync keeps the broadcast alive while the coroutine reads the DataStore.
        val resultat = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val enregistrement = EntryPointAccessors.fromApplication(context, Deps::class.java)
                    .recordingRepository()
                    .get(key)
                // Annulé entre-temps, ou déjà fini : rien à enregistrer.
                if (enregistrement != null && enregistrement.stop > System.currentTimeMillis()) {
                    ContextCompat.startForegroundService(context, RecordingService.demarrage(context, key))
                }
            } finally {
                // Runs in finally so the pending broadcast is released even if the lookup throws.
                resultat.finish()
            }
        }
    }

    companion object {
        /**
         * Extra name shared with the repository's PendingIntent, which stores the recording key
         * under it.
         */
        internal const val EXTRA_CLE = "enregistrement.cle"
    }
}

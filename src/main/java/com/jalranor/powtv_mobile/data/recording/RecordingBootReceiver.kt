/*
 * After boot completes, re-arms recordings through RecordingRepository.rearmer on an IO coroutine,
 * which drops recordings already past their stop time and sets alarms for the rest.
 */
package com.jalranor.powtv_mobile.data.recording

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Les alarmes ne survivent pas à un redémarrage : on réarme les enregistrements programmés. */
class RecordingBootReceiver : BroadcastReceiver() {

    /** Accès aux dépendances Hilt depuis un récepteur (pas d'injection). */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Deps {
        fun recordingRepository(): RecordingRepository
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, so only a boot broadcast triggers re-arming.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // goAsync holds the broadcast open for the DataStore write; finish runs in finally, so the
        // broadcast is released even on failure.
        val resultat = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                EntryPointAccessors.fromApplication(context, Deps::class.java)
                    .recordingRepository()
                    .rearmer()
            } finally {
                resultat.finish()
            }
        }
    }
}

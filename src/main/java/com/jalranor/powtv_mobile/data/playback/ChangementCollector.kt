package com.jalranor.powtv_mobile.data.playback

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Réagit à chaque changement de lecture en le transmettant à [SynchroLecture.surChangement].
 * Toute erreur est journalisée puis ignorée.
 */
class ChangementCollector(
    private val scope: CoroutineScope,
    private val lecture: SynchroLecture,
) : FlowCollector<ChangementLecture> {

    override suspend fun emit(value: ChangementLecture) {
        // Errors are logged and swallowed so that one failing change does not end collection of
        // the flow.
        try {
            lecture.surChangement(value)
        } catch (t: Throwable) {
            Log.w("SynchroLecture", "changement", t)
        }
    }
}

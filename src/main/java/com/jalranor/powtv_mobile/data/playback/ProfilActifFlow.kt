package com.jalranor.powtv_mobile.data.playback

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [Flow] des identifiants de profil actif, obtenus en appliquant
 * [ProfilActifCollector] à chaque Preferences de la source [flow].
 */
class ProfilActifFlow(
    private val flow: Flow<Preferences>,
    private val lecture: SynchroLecture,
) : Flow<String?> {

    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect call subscribes to the source again, so every collector gets its own
        // decoding pass.
        flow.collect(ProfilActifCollector(collector, lecture))
    }
}

package com.jalranor.powtv_mobile.data.playback

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Décode le Preferences DataStore en `String?` (vide ou blanc devient null)
 * puis le transmet au collecteur aval.
 */
class ProfilActifCollector(
    private val downstream: FlowCollector<String?>,
    private val lecture: SynchroLecture,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val brut = value[lecture.cleProfilActif]
        // A missing key and a blank stored id both become null, so downstream sees them as no
        // profile.
        val transforme = if (brut.isNullOrBlank()) null else brut
        downstream.emit(transforme)
    }
}

package com.jalranor.powtv_mobile.data.playback

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Pour chaque profil actif connu, attend 3 s puis récupère ses positions
 * de lecture.
 */
class RecuperationCollector(
    private val lecture: SynchroLecture,
) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        val appareil = value ?: return
        // This suspends emit, so upstream values wait until this fetch completes.
        delay(3000L)
        lecture.recuperer(appareil, true)
    }
}

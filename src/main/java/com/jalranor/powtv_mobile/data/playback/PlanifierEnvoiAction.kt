package com.jalranor.powtv_mobile.data.playback

import kotlinx.coroutines.delay

/**
 * Attend [attente] ms, réinitialise la première attente puis envoie toutes
 * les positions.
 */
class PlanifierEnvoiAction(
    private val attente: Long,
    private val lecture: SynchroLecture,
) {

    suspend fun run() {
        delay(attente)
        // Cleared after the wait but before sending, so envoyerTout already sees zero.
        lecture.premiereAttenteMs = 0L
        lecture.envoyerTout()
    }
}

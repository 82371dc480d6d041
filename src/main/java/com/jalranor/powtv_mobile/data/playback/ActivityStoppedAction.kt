package com.jalranor.powtv_mobile.data.playback

/**
 * À l'arrêt d'une activité : envoie toutes les positions.
 */
class ActivityStoppedAction(private val lecture: SynchroLecture) {

    suspend fun run() {
        // Sends everything without checking for an active profile.
        lecture.envoyerTout()
    }
}

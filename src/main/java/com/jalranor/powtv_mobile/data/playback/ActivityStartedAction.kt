package com.jalranor.powtv_mobile.data.playback

/**
 * Au démarrage d'une activité : récupère les positions du profil actif.
 */
class ActivityStartedAction(private val lecture: SynchroLecture) {

    suspend fun run() {
        // No active profile means no fetch; passes false, unlike RecuperationCollector.
        val profil = lecture.profilActif() ?: return
        lecture.recuperer(profil, false)
    }
}

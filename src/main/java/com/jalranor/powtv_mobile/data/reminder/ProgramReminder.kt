package com.jalranor.powtv_mobile.data.reminder

/** Rappel d'un programme : une notification à son début ([programmeDebut], ms epoch). */
data class ProgramReminder(
    val channelName: String,
    val channelUrl: String,
    val programmeTitre: String,
    val programmeDebut: Long,
) {
    /** Même forme que SportDiffusion.cleRappel : la diffusion précise, pas l'événement. */
    val key: String get() = "$channelUrl|$programmeDebut"
}

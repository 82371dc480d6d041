package com.jalranor.powtv_mobile.data.sport

import com.jalranor.powtv_mobile.data.model.PlaylistItem

/**
 * Une diffusion concrète d'un événement sur une chaîne donnée.
 *
 * Un même match (ou une course de F1) est parfois diffusé par plusieurs chaînes,
 * qui peuvent émettre le programme à des heures différentes.
 * La diffusion porte donc SES propres horaires.
 */
data class SportDiffusion(
    /** Chaîne qui diffuse. */
    val chaine: PlaylistItem,
    /** Nombre de variantes de la chaîne pour cette diffusion. */
    val variantes: Int,
    /** Titre du programme concret tel qu'il apparaît dans le guide de la chaîne. */
    val titreProgramme: String,
    val debutProgramme: Long,
    val finProgramme: Long
) {
    /** Phase de la diffusion au regard de l'instant [maintenant]. */
    fun phase(maintenant: Long): SportPhase = when {
        // Start is inclusive and end exclusive: for 20:00–22:00, 22:00 is already TERMINE.
        maintenant < debutProgramme -> SportPhase.A_VENIR
        maintenant < finProgramme -> SportPhase.EN_DIRECT
        else -> SportPhase.TERMINE
    }

    /** Clé stable d'un rappel : identifie la diffusion précise (et non l'événement). */
    val cleRappel: String get() = "${chaine.streamUrl}|$debutProgramme"

    /**
     * Diffusion terminée à [maintenant] et encore rejouable via le catch-up de la chaîne ?
     * (fenêtre TV archive en jours, 1 jour si la chaîne n'en indique pas.)
     */
    fun replayPossible(maintenant: Long): Boolean {
        // Only channels whose tvArchive is exactly 1 qualify, and only once the programme has
        // ended.
        if (chaine.tvArchive != 1 || finProgramme > maintenant) return false
        val joursArchive = chaine.tvArchiveDuration?.takeIf { it > 0 } ?: 1
        // The window counts from the programme's start: 2 archive days allow 172,800,000 ms after
        // debutProgramme.
        return maintenant - debutProgramme < joursArchive * 86_400_000L
    }
}

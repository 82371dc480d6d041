package com.jalranor.powtv_mobile.data.sport

/**
 * Un match ou une séance de F1. [diffusions] est la liste des chaînes qui le diffusent :
 * vide quand rien n'a été trouvé dans le guide.
 */
data class SportEvenement(
    val cle: String,
    val type: SportType,
    val competition: String,
    val nomCompetition: String,
    val debut: Long,
    val domicile: String = "",
    val exterieur: String = "",
    val nomGrandPrix: String = "",
    val seanceF1: String = "",
    val diffusions: List<SportDiffusion> = emptyList(),
    /** Événement posé au-delà de la fenêtre du guide. */
    val auDelaDuGuide: Boolean = false,
    /** Titre libre de l'événement. */
    val titreLibre: String = ""
) {
    // Durée estimée de l'événement quand aucune diffusion n'a été trouvée.
    private val dureeParDefaut: Long get() = when {
        // Football takes priority over the session code; 115 minutes is 6,900,000 ms.
        type == SportType.FOOTBALL -> 115 * 60_000L
        seanceF1 == "R" -> 120 * 60_000L
        // Any other session code, including empty, gets 45 minutes.
        seanceF1 == "Q" -> 60 * 60_000L
        else -> 45 * 60_000L
    }

    /**
     * Phase de l'événement, calquée sur sa première diffusion ; à défaut, sur son début
     * et une durée par défaut.
     */
    fun phase(maintenant: Long): SportPhase {
        // Only the first diffusion sets the phase; other channels' times are ignored.
        val premiere = diffusions.firstOrNull()
        val debutDiffusion = premiere?.debutProgramme ?: debut
        // With no diffusion, a football event starting at 20:00 is live until 21:55.
        val finDiffusion = premiere?.finProgramme ?: (debut + dureeParDefaut)
        return when {
            maintenant < debutDiffusion -> SportPhase.A_VENIR
            maintenant < finDiffusion -> SportPhase.EN_DIRECT
            else -> SportPhase.TERMINE
        }
    }
}

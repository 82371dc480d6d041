/*
 * Sport hub state: defaults start as loading with no events, and the guide flags stay false.
 */
package com.jalranor.powtv_mobile.data.sport

data class SportHubEtat(
    val chargement: Boolean = true,
    /** Guide indisponible. */
    val indisponible: Boolean = false,
    /** Guide sans programme. */
    val guideVide: Boolean = false,
    val evenements: List<SportEvenement> = emptyList()
)

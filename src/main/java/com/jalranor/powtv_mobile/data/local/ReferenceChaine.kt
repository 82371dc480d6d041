package com.jalranor.powtv_mobile.data.local

/**
 * Projection légère d'une chaîne IPTV : les seuls champs nécessaires pour retrouver un programme
 * dans le guide (EPG).
 */
data class ReferenceChaine(
    val localId: Int,
    val id: String?,
    val name: String,
    val groupTitle: String?,
    val epgChannelId: String? = null
) {
    /** Clé avec laquelle retrouver la bonne fiche EPG de la chaîne. */
    fun cleGuide(): String? = epgChannelId?.takeIf { it.isNotBlank() } ?: id?.takeIf { it.isNotBlank() }
}

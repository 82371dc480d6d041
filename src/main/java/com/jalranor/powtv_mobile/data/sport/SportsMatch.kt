package com.jalranor.powtv_mobile.data.sport

import com.google.gson.annotations.SerializedName

/**
 * Un match. Cles courtes en JSON pour la taille. h = accueil, a = invite.
 */
data class SportsMatch(
    @SerializedName("i") val id: Long = 0,
    @SerializedName("c") val competition: String? = null, // id de la competition
    @SerializedName("s") val debut: Long = 0, // heure de debut
    @SerializedName("h") val domicile: Long = 0, // id equipe accueil
    @SerializedName("a") val exterieur: Long = 0, // id equipe invite
)

package com.jalranor.powtv_mobile.data.sport

import com.google.gson.annotations.SerializedName

/**
 * Format de fichier JSON Sports compact. Cles courtes = fichier tres petit.
 */
data class SportsFichier(
    @SerializedName("v") val version: Int = 0,
    @SerializedName("g") val genereLe: Long = 0,
    @SerializedName("c") val competitions: Map<String, String>? = null,
    @SerializedName("t") val equipes: Map<String, SportsEquipe>? = null,
    @SerializedName("m") val matchs: List<SportsMatch>? = null,
    @SerializedName("f") val f1: List<SportsSeanceF1>? = null,
)

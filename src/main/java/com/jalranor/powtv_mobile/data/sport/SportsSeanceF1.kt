package com.jalranor.powtv_mobile.data.sport

import com.google.gson.annotations.SerializedName

/** Une seance de Formule 1. */
data class SportsSeanceF1(
    @SerializedName("i") val id: String? = null,
    @SerializedName("s") val debut: Long = 0,
    @SerializedName("q") val seance: String? = null, // type de seance
    @SerializedName("n") val nom: String? = null,
    @SerializedName("k") val motsCles: List<String>? = null,
)

package com.jalranor.powtv_mobile.data.sport

import com.google.gson.annotations.SerializedName

/** Équipe du calendrier et ses mots-clés. */
data class SportsEquipe(
    @SerializedName("n") val nom: String? = null,
    @SerializedName("k") val motsCles: List<String>? = null
)

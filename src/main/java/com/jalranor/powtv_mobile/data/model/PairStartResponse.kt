package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

/**
 * Code à saisir ou à scanner ([pairUrl]) depuis un appareil déjà connecté au compte.
 */
data class PairStartResponse(
    @SerializedName("code") val code: String = "",
    @SerializedName("pair_url") val pairUrl: String? = null,
    @SerializedName("expires_in") val expiresIn: Int? = null,
)

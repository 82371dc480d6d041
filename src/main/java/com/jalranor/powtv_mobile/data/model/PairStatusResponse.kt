package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

/**
 * [status] : "pending", "linked" (avec la [session] du compte) ou "expired".
 */
data class PairStatusResponse(
    @SerializedName("status") val status: String = "",
    @SerializedName("session") val session: AuthResponse? = null,
)

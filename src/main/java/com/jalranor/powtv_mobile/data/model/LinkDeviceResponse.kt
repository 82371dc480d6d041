package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

/**
 * [error] : "device_limit" (compte plein) ou "removed_by_owner" (appareil retiré du compte).
 */
data class LinkDeviceResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("error") val error: String? = null,
)

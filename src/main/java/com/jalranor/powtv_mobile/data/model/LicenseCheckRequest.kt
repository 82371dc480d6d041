package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

/**
 * Identité de l'appareil ; sert aussi de corps à get-device-playlists.
 */
data class LicenseCheckRequest(
    @SerializedName("mac_address") val macAddress: String,
    @SerializedName("device_key") val deviceKey: String,
)

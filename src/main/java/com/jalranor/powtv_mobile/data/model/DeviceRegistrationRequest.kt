package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

/**
 * Sans [deviceKey], le serveur en attribue une au nouvel appareil.
 */
data class DeviceRegistrationRequest(
    @SerializedName("mac_address") val macAddress: String,
    @SerializedName("device_key") val deviceKey: String? = null,
)

/*
 * Gson registration result: success flag, the registered device record when present, and an
 * optional error message.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class DeviceRegistrationResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("device") val device: DeviceInfo? = null,
    @SerializedName("error") val error: String? = null,
)

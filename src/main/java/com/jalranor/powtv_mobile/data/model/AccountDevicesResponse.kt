/*
 * Gson reply listing account devices; an absent devices key gives an empty list.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class AccountDevicesResponse(
    @SerializedName("devices") val devices: List<DeviceInfo> = emptyList(),
)

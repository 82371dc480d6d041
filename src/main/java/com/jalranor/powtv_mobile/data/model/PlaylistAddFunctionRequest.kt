/*
 * Body for adding a playlist through a function call: the device's MAC address and key, then the
 * playlist's name, type and URL, with username and password left null when not given.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class PlaylistAddFunctionRequest(
    @SerializedName("mac_address") val macAddress: String,
    @SerializedName("device_key") val deviceKey: String,
    @SerializedName("name") val name: String,
    @SerializedName("type") val type: String,
    @SerializedName("url") val url: String,
    @SerializedName("username") val username: String? = null,
    @SerializedName("password") val password: String? = null,
)

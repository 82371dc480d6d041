package com.jalranor.powtv_mobile.data.trakt

import com.google.gson.annotations.SerializedName

/** El usuario escribe userCode en verificationUrl ; interval y expiresIn en segundos. */
data class TraktDeviceCode(
    @SerializedName("device_code")      val deviceCode: String = "",
    @SerializedName("user_code")        val userCode: String = "",
    @SerializedName("verification_url") val verificationUrl: String = "",
    @SerializedName("expires_in")       val expiresIn: Int = 600,
    @SerializedName("interval")         val interval: Int = 5,
)

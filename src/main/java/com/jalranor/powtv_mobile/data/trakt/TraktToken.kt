package com.jalranor.powtv_mobile.data.trakt

import com.google.gson.annotations.SerializedName

data class TraktToken(
    @SerializedName("access_token") val accessToken: String? = null,
)

/*
 * Gson claim result: success flag and claimed count, defaulting to false and zero.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class ClaimProfilesResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("claimed") val claimed: Int = 0,
)

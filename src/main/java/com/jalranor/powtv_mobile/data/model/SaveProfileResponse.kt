/*
 * Reply to a profile save; success defaults to false and profile may be null.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class SaveProfileResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("profile") val profile: ProfilDistant? = null,
)

/*
 * Gson body asking whether a newer build exists for a platform and version code.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class CheckUpdateRequest(
    @SerializedName("plateforme") val plateforme: String,
    @SerializedName("version_code") val versionCode: Int,
)

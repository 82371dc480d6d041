/*
 * Gson update answer; absent flags default to false, so a bare reply means no update, while
 * mustUpdate marks a required one.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class CheckUpdateResponse(
    @SerializedName("update_available") val updateAvailable: Boolean = false,
    @SerializedName("download_url") val downloadUrl: String? = null,
    @SerializedName("must_update") val mustUpdate: Boolean = false,
    @SerializedName("release_notes") val releaseNotes: String? = null,
)

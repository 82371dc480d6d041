package com.jalranor.powtv_mobile.data.subtitle

import com.google.gson.annotations.SerializedName

/**
 * User info + cuota de descargas.
 */
data class OsUser(
    @SerializedName("allowed_downloads") val allowedDownloads: Int? = null,
    val level: String? = null,
    @SerializedName("user_id")          val userId: Long? = null,
    val vip: Boolean? = null,
)

/*
 * Gson fills this class from the JSON keys enabled, entries and cursor, with a default for each
 * missing key.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class SynchroLectureReponse(
    @SerializedName("enabled")
    val enabled: Boolean = false,
    @SerializedName("entries")
    val entries: List<PositionDistante>? = null,
    @SerializedName("cursor")
    val cursor: Long? = null,
)

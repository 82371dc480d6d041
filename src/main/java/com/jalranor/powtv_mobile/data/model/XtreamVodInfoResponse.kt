/*
 * Reply to get_vod_info; only the info block is read.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class XtreamVodInfoResponse(
    @SerializedName("info") val info: XtreamInfo? = null,
)

package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

/**
 * Épisodes rangés par numéro de saison ("1", "2"...).
 */
data class XtreamSeriesInfoResponse(
    @SerializedName("info") val info: XtreamInfo? = null,
    @SerializedName("episodes") val episodes: Map<String, List<XtreamEpisode>>? = null,
)

package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

/**
 * L'id arrive en chaîne JSON ("3011") et se lit en Int.
 */
data class XtreamEpisode(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("season") val season: Int? = null,
    @SerializedName("episode_num") val episodeNum: Int? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("container_extension") val containerExtension: String? = null,
    @SerializedName("info") val info: XtreamEpisodeInfo? = null,
)

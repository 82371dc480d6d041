/*
 * Image fields nested in an Xtream episode's info block; both are optional.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class XtreamEpisodeInfo(
    @SerializedName("movie_image") val movieImage: String? = null,
    @SerializedName("cover") val cover: String? = null,
)

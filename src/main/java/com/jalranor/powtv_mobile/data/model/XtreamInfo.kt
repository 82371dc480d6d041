package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

/**
 * Bloc info de get_vod_info et de get_series_info.
 */
data class XtreamInfo(
    @SerializedName(value = "releaseDate", alternate = ["releasedate"]) val releaseDate: String? = null,
    @SerializedName("backdrop_path") val backdropPath: List<String>? = null,
    @SerializedName("plot") val plot: String? = null,
    @SerializedName("cast") val cast: String? = null,
    @SerializedName("director") val director: String? = null,
    @SerializedName("genre") val genre: String? = null,
)

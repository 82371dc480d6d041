package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

/**
 * Une ligne de get_live_streams, get_vod_streams ou get_series (les séries donnent
 * series_id, cover et releaseDate).
 */
data class XtreamStream(
    @SerializedName(value = "stream_id", alternate = ["series_id"]) val streamId: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("stream_type") val streamType: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("category_name") val categoryName: String? = null,
    @SerializedName(value = "stream_icon", alternate = ["cover"]) val streamIcon: String? = null,
    @SerializedName("direct_source") val directSource: String? = null,
    @SerializedName("container_extension") val containerExtension: String? = null,
    @SerializedName("backdrop_path") val backdropPath: List<String>? = null,
    @SerializedName("rating_5based") val rating5based: Double? = null,
    @SerializedName("added") val added: String? = null,
    @SerializedName("num") val num: Int? = null,
    @SerializedName("plot") val plot: String? = null,
    @SerializedName("cast") val cast: String? = null,
    @SerializedName("director") val director: String? = null,
    @SerializedName("genre") val genre: String? = null,
    @SerializedName(value = "releaseDate", alternate = ["releasedate"]) val releaseDate: String? = null,
    @SerializedName("tv_archive") val tvArchive: Int? = null,
    @SerializedName("tv_archive_duration") val tvArchiveDuration: Int? = null,
    @SerializedName("epg_channel_id") val epgChannelId: String? = null,
)

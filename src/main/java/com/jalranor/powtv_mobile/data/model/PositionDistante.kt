/*
 * JSON record of one playback position, mapped by Gson through the snake_case keys; only
 * contentKey and updatedMs lack defaults, so code that builds one must always supply them.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class PositionDistante(
    @SerializedName("content_key") val contentKey: String,
    @SerializedName("episode_id") val episodeId: String = "",
    @SerializedName("series_id") val seriesId: String? = null,
    @SerializedName("position_ms") val positionMs: Long = 0L,
    @SerializedName("duration_ms") val durationMs: Long = 0L,
    @SerializedName("watched") val watched: Boolean = false,
    @SerializedName("deleted") val deleted: Boolean = false,
    @SerializedName("updated_ms") val updatedMs: Long,
)

/*
 * One TMDB video entry: the hosting site and its key, the video type, an official flag, the
 * publication time and the language code.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class TmdbVideo(
    @SerializedName("site") val site: String? = null,
    @SerializedName("key") val key: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("official") val official: Boolean? = null,
    @SerializedName("published_at") val publishedAt: String? = null,
    @SerializedName("iso_639_1") val iso639_1: String? = null,
)

package com.jalranor.powtv_mobile.data.trakt

import com.google.gson.annotations.SerializedName

/** Timestamps de peliculas. */
data class TraktActivityMovies(
    @SerializedName("watched_at")     val watchedAt: String? = null,
    @SerializedName("watchlisted_at") val watchlistedAt: String? = null,
    @SerializedName("rated_at")       val ratedAt: String? = null,
)

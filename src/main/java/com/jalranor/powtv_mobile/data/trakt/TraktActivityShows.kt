package com.jalranor.powtv_mobile.data.trakt

import com.google.gson.annotations.SerializedName

/** Timestamps de series (sin watched_at). */
data class TraktActivityShows(
    @SerializedName("watchlisted_at") val watchlistedAt: String? = null,
    @SerializedName("rated_at")       val ratedAt: String? = null,
)

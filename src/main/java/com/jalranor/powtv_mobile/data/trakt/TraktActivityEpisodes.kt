package com.jalranor.powtv_mobile.data.trakt

import com.google.gson.annotations.SerializedName

/** Timestamps de episodios. */
data class TraktActivityEpisodes(
    @SerializedName("watched_at") val watchedAt: String? = null,
    @SerializedName("rated_at")   val ratedAt: String? = null,
)

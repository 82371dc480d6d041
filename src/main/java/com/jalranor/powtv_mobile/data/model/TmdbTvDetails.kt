/*
 * Series details from TMDB; episode_run_time is a list of run times and is null when the field is
 * absent.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class TmdbTvDetails(
    @SerializedName("id") val id: Int,
    @SerializedName("vote_average") val voteAverage: Double? = null,
    @SerializedName("overview") val overview: String? = null,
    @SerializedName("episode_run_time") val episodeRunTime: List<Int>? = null,
)

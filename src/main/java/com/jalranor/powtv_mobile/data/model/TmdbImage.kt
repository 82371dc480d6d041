package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

/** Une image TMDB (logo, affiche) avec sa langue et sa note. */
data class TmdbImage(
    @SerializedName("file_path") val filePath: String? = null,
    @SerializedName("iso_639_1") val iso639_1: String? = null,
    @SerializedName("vote_average") val voteAverage: Double? = null,
)

/*
 * Gson model of a TMDB collection whose JSON parts array maps to films, a list of TmdbMovie.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class TmdbCollection(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val nom: String? = null,
    @SerializedName("parts") val films: List<TmdbMovie>? = null
)

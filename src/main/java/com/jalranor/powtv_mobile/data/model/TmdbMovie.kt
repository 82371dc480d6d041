/*
 * A TMDB movie result as Gson reads it, for example inside a page of recommendations. It
 * implements TmdbResultDto, so code can read the id without knowing whether a result is a movie or
 * a series.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class TmdbMovie(
    @SerializedName("id") override val id: Int,
    @SerializedName("title") val title: String? = null,
    @SerializedName("original_title") val originalTitle: String? = null,
    @SerializedName("release_date") val releaseDate: String? = null,
    @SerializedName("poster_path") val posterPath: String? = null,
    @SerializedName("backdrop_path") val backdropPath: String? = null,
    @SerializedName("vote_average") val voteAverage: Double? = null,
    @SerializedName("overview") val overview: String? = null,
    @SerializedName("genre_ids") val genreIds: List<Int>? = null,
) : TmdbResultDto

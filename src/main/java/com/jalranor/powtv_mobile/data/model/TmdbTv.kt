/*
 * A TMDB series result. It uses name, original_name and first_air_date where a movie uses title,
 * original_title and release_date, and it implements TmdbResultDto for the shared id.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class TmdbTv(
    @SerializedName("id") override val id: Int,
    @SerializedName("name") val name: String? = null,
    @SerializedName("original_name") val originalName: String? = null,
    @SerializedName("first_air_date") val firstAirDate: String? = null,
    @SerializedName("poster_path") val posterPath: String? = null,
    @SerializedName("backdrop_path") val backdropPath: String? = null,
    @SerializedName("vote_average") val voteAverage: Double? = null,
    @SerializedName("overview") val overview: String? = null,
    @SerializedName("genre_ids") val genreIds: List<Int>? = null,
) : TmdbResultDto

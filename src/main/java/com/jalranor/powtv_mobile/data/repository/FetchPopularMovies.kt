/*
 * Loads popular movies from the repository's API and returns their result list.
 */
package com.jalranor.powtv_mobile.data.repository

import com.jalranor.powtv_mobile.data.model.TmdbMovie

suspend fun fetchPopularMovies(
    repository: TmdbRepository,
    apiKey: String,
    lang: String
): List<TmdbMovie> {
    val response = repository.api.getPopularMovies(apiKey, lang)
    if (!response.isSuccessful) {
        throw IllegalStateException("TMDB popular movies error: ${response.code()}")
    }
    // A null body or null results give an empty list.
    return response.body()?.results.orEmpty()
}

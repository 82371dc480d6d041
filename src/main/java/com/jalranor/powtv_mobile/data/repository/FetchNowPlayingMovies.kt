/*
 * Fetches now-playing movies: a failed HTTP status throws IllegalStateException, a missing body
 * gives an empty list.
 */
package com.jalranor.powtv_mobile.data.repository

suspend fun fetchNowPlayingMovies(repository: TmdbRepository, apiKey: String, lang: String) =
    repository.api.getNowPlayingMovies(apiKey, lang).let { r ->
        if (!r.isSuccessful) error("TMDB now playing error: ${r.code()}")
        r.body()?.results ?: emptyList()
    }

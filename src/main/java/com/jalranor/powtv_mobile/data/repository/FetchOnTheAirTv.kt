/*
 * Fetches on-the-air TV shows: a failed status throws IllegalStateException with its code, a null
 * body returns empty.
 */
package com.jalranor.powtv_mobile.data.repository

suspend fun fetchOnTheAirTv(repository: TmdbRepository, apiKey: String, lang: String) =
    repository.api.getOnTheAirTv(apiKey, lang).let { r ->
        if (!r.isSuccessful) error("TMDB on the air error: ${r.code()}")
        r.body()?.results ?: emptyList()
    }

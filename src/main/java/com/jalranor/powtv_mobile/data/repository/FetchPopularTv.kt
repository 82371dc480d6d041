/*
 * Loads popular TV shows from the repository's API and fails on any non-success response.
 */
package com.jalranor.powtv_mobile.data.repository

import com.jalranor.powtv_mobile.data.model.TmdbTv

suspend fun fetchPopularTv(
    repository: TmdbRepository,
    apiKey: String,
    lang: String
): List<TmdbTv> {
    val response = repository.api.getPopularTv(apiKey, lang)
    if (!response.isSuccessful) {
        throw IllegalStateException("TMDB popular tv error: ${response.code()}")
    }
    // A null body or null results become an empty list.
    return response.body()?.results.orEmpty()
}

/*
 * Loads TV recommendations for one show id and returns their result list.
 */
package com.jalranor.powtv_mobile.data.repository

import com.jalranor.powtv_mobile.data.model.TmdbTv

suspend fun fetchRecommandationsSerie(
    repository: TmdbRepository,
    tvId: Int,
    apiKey: String,
    lang: String
): List<TmdbTv> {
    val response = repository.api.getTvRecommandations(tvId, apiKey, lang)
    // Any non-success status throws, with the HTTP code in the message.
    if (!response.isSuccessful) {
        throw IllegalStateException("TMDB recommendations error: ${response.code()}")
    }
    return response.body()?.results.orEmpty()
}

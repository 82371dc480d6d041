/*
 * Fetches a movie's images and returns pickBestLogo's choice among the logos; an unsuccessful
 * response throws IOException instead of returning null.
 */
package com.jalranor.powtv_mobile.data.repository

import java.io.IOException

internal suspend fun TmdbRepository.movieLogoUrlBlock(
    movieId: Int,
    apiKey: String,
): String? {
    val response = api.getMovieImages(movieId, apiKey)
    if (!response.isSuccessful) throw IOException("TMDB images HTTP ${response.code()}")
    val body = response.body()
    return pickBestLogo(body?.logos.orEmpty())
}

/*
 * Returns a movie's overview in the requested language. If that request fails or gives blank text,
 * it falls back to a second request for the en-US details.
 */
package com.jalranor.powtv_mobile.data.repository

internal suspend fun TmdbRepository.movieOverviewBlock(
    movieId: Int,
    apiKey: String,
    lang: String,
): String? {
    val primary =
        api
            .getMovieDetails(movieId = movieId, apiKey = apiKey, language = lang)
            .takeIf { it.isSuccessful }
            ?.body()
            ?.overview
            ?.takeIf { it.isNotBlank() }
    if (primary != null) return primary
    // There is no retry when the language is already English, because the second request would
    // only repeat the first.
    if (lang == "en-US") return null
    // Localized overview missing: retry with the English one.
    val en =
        api
            .getMovieDetails(movieId = movieId, apiKey = apiKey, language = "en-US")
            .takeIf { it.isSuccessful }
            ?.body()
            ?.overview
            ?.takeIf { it.isNotBlank() }
    return en
}

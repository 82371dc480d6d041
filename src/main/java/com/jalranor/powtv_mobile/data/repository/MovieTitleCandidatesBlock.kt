/*
 * Builds a movie's title candidates from its TMDB translations, passing (language, title) pairs
 * and the fallback title to orderTitlesByLanguage.
 */
package com.jalranor.powtv_mobile.data.repository

internal suspend fun TmdbRepository.movieTitleCandidatesBlock(
    tmdbId: Int,
    apiKey: String,
    fallbackTitle: String,
): List<String> {
    val res = api.getMovieTranslations(movieId = tmdbId, apiKey = apiKey)
    if (!res.isSuccessful) {
        // If the request fails, the result is just the fallback title.
        return listOfNotNull(fallbackTitle).distinct()
    }
    val rows =
        res
            .body()
            ?.translations
            .orEmpty()
            .mapNotNull { row ->
                val title = row.data?.title?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val iso = row.iso6391.orEmpty()
                iso to title
            }
    return orderTitlesByLanguage(fallbackTitle, rows)
}

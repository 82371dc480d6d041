/*
 * Builds film suggestions from the movie's suggestions response and adds the other films of its
 * collection, sorted by release date with missing dates last.
 */
package com.jalranor.powtv_mobile.data.repository

import com.jalranor.powtv_mobile.data.model.TmdbSuggestionsFilm
import kotlinx.coroutines.CoroutineScope

suspend fun fetchSuggestionsFilm(
    repository: TmdbRepository,
    movieId: Int,
    apiKey: String,
    lang: String,
    scope: CoroutineScope
): TmdbSuggestionsFilm {
    val response = repository.api.getFilmSuggestions(movieId, apiKey, lang)
    if (!response.isSuccessful) {
        throw IllegalStateException("TMDB suggestions error: ${response.code()}")
    }
    val suggestions = response.body()
    // A failing collection request only leaves the collection list empty.
    val collection = suggestions?.collection?.let { collectionInfo ->
        scope.runCatching {
            repository.api.getCollection(
                collectionInfo.id,
                apiKey,
                lang
            ).body()?.films
        }.getOrNull().orEmpty()
            .filterNot { it.id == movieId }
            .sortedWith(ReleaseDateComparator())
    } ?: emptyList()
    // Recommendations fall back to an empty list when the body or its recommendation results are
    // null.
    return TmdbSuggestionsFilm(
        collection,
        suggestions?.recommandations?.results ?: emptyList()
    )
}

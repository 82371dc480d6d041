/*
 * Fetches a movie's details, credits, similar titles and videos at the same time and merges them
 * into one TmdbMovieLightBundle. A credits or similar failure throws, which cancels the sibling
 * requests in the enclosing scope. A details or videos failure only leaves those fields null or
 * empty.
 */
package com.jalranor.powtv_mobile.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.movieLightBundleScope(
    repository: TmdbRepository,
    movieId: Int,
    apiKey: String,
    lang: String,
): TmdbMovieLightBundle {
    // All four requests start before any await, so the total wait is about as long as the slowest
    // call.
    val detailD = async { repository.movieDetailsRequest(movieId, apiKey, lang) }
    val creditsD = async { repository.movieCreditsRequest(movieId, apiKey, lang) }
    val similarD = async { repository.similarMoviesRequest(movieId, apiKey, lang) }
    val videosD = async { repository.movieVideosRequest(movieId, apiKey, lang) }

    val detailsRes = detailD.await()
    val tmdbVote: Double? = if (detailsRes.isSuccessful) detailsRes.body()?.voteAverage else null

    val credits = creditsD.await()
    if (!credits.isSuccessful) error("TMDB credits error: ${credits.code()}")

    val similar = similarD.await()
    if (!similar.isSuccessful) error("TMDB similar error: ${similar.code()}")

    val videos = videosD.await()

    val videoList = videos.body()?.results.orEmpty()
    val castList = credits.body()?.cast.orEmpty()
    val similarList = similar.body()?.results.orEmpty()
    // A runtime of 0 becomes null, and so does a blank overview.
    val runtime = detailsRes.body()?.runtime?.takeIf { it > 0 }
    val rawOverview = detailsRes.body()?.overview?.takeIf { it.isNotBlank() }

    return TmdbMovieLightBundle(
        rating = tmdbVote,
        cast = castList,
        similar = similarList,
        videos = videoList,
        overview = rawOverview,
        dureeMin = runtime,
    )
}

/*
 * Fetches a TV show's details, credits, similar shows and videos concurrently and merges them into
 * one TmdbTvLightBundle. Failed credits or similar requests abort the whole load, while failed
 * details or videos requests only leave their fields unset or empty.
 */
package com.jalranor.powtv_mobile.data.repository

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun loadTvLightBundle(
  repository: TmdbRepository,
  tvId: Int,
  apiKey: String,
  lang: String
): TmdbTvLightBundle = coroutineScope {
  // All four requests start at once and are awaited in order.
  val detailsDeferred = async { repository.api.getTvDetails(tvId, apiKey, lang) }
  val creditsDeferred = async { repository.api.getTvCredits(tvId, apiKey, lang) }
  val similarDeferred = async { repository.api.getSimilarTv(tvId, apiKey, lang) }
  val videosDeferred = async { repository.api.getTvVideos(tvId, apiKey, lang) }

  val detailsResponse = detailsDeferred.await()
  val tvDetails = detailsResponse.body()
  // A failed details request gives no rating but does not stop the load.
  val rating = if (detailsResponse.isSuccessful) tvDetails?.voteAverage else null

  val creditsResponse = creditsDeferred.await()
  if (!creditsResponse.isSuccessful) {
    // error() throws IllegalStateException, and leaving coroutineScope that way cancels the
    // sibling requests still running.
    error("TMDB credits error: ${creditsResponse.code()}")
  }

  val similarResponse = similarDeferred.await()
  if (!similarResponse.isSuccessful) {
    error("TMDB similar error: ${similarResponse.code()}")
  }

  val videosResponse = videosDeferred.await()

  TmdbTvLightBundle(
    rating = rating,
    cast = creditsResponse.body()?.cast.orEmpty(),
    similar = similarResponse.body()?.results.orEmpty(),
    videos = videosResponse.body()?.results.orEmpty(),
    overview = tvDetails?.overview?.takeIf { it.isNotBlank() },
    dureeMin = tvDetails?.episodeRunTime?.firstOrNull { it > 0 }
  )
}

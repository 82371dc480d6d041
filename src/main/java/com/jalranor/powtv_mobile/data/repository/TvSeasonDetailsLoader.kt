/*
 * Fetches one season's details and throws IllegalStateException on an HTTP failure.
 */
package com.jalranor.powtv_mobile.data.repository

import com.jalranor.powtv_mobile.data.model.TmdbSeasonDetails

internal suspend fun loadTvSeasonDetails(
  repository: TmdbRepository,
  tvId: Int,
  seasonNumber: Int,
  apiKey: String,
  lang: String
): TmdbSeasonDetails {
  val response = repository.api.getTvSeasonDetails(tvId, seasonNumber, apiKey, lang)
  if (!response.isSuccessful) {
    error("TMDB season error: ${response.code()}")
  }
  // A successful response without a body throws NullPointerException here.
  return response.body()!!
}

/*
 * Fetches a show's logos and has repository.pickBestLogo choose one; HTTP failures throw
 * IOException, and a missing body passes an empty list.
 */
package com.jalranor.powtv_mobile.data.repository

import java.io.IOException

internal suspend fun loadTvLogoUrl(
  repository: TmdbRepository,
  tvId: Int,
  apiKey: String
): String? {
  val response = repository.api.getTvImages(tvId, apiKey)
  if (!response.isSuccessful) {
    throw IOException("TMDB images HTTP ${response.code()}")
  }
  return repository.pickBestLogo(response.body()?.logos.orEmpty())
}

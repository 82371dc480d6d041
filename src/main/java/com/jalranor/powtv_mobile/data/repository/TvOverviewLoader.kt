/*
 * Returns a show's overview in the requested language, with one en-US request as fallback when
 * that overview is missing, blank or failed; gives null if neither request yields text.
 */
package com.jalranor.powtv_mobile.data.repository

internal suspend fun loadTvOverview(
  repository: TmdbRepository,
  tvId: Int,
  apiKey: String,
  lang: String
): String? {
  val currentLanguageResponse = repository.api.getTvDetails(tvId, apiKey, lang)
  val currentLanguageOverview = if (currentLanguageResponse.isSuccessful) {
    currentLanguageResponse.body()?.overview?.takeIf { it.isNotBlank() }
  } else {
    null
  }
  if (currentLanguageOverview != null) return currentLanguageOverview
  // When en-US was already requested, a second request would return the same answer, so it is
  // skipped.
  if (lang == "en-US") return null

  // Fall back to the English overview when the requested language has none.
  val englishResponse = repository.api.getTvDetails(tvId, apiKey, "en-US")
  return if (englishResponse.isSuccessful) {
    englishResponse.body()?.overview?.takeIf { it.isNotBlank() }
  } else {
    null
  }
}

/*
 * Opens a child scope so movieLightBundleScope's concurrent requests all finish, or all fail,
 * before returning.
 */
package com.jalranor.powtv_mobile.data.repository

import kotlinx.coroutines.coroutineScope

internal suspend fun TmdbRepository.movieLightBundleBlock(
    movieId: Int,
    apiKey: String,
    lang: String,
): TmdbMovieLightBundle =
    coroutineScope {
        movieLightBundleScope(this@movieLightBundleBlock, movieId, apiKey, lang)
    }

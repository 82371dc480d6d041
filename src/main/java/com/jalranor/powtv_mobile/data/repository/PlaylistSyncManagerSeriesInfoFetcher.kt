/*
 * Fetches Xtream series info on the IO dispatcher, returning a cached response when one exists for
 * the same API URL and series id. A network IOException is retried once, while an HTTP error, an
 * unreadable response or a second failure returns null. Only responses with episodes are cached,
 * so empty ones are fetched again next time.
 */
package com.jalranor.powtv_mobile.data.repository

import android.util.Log

import com.jalranor.powtv_mobile.data.model.XtreamSeriesInfoResponse

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "PlaylistSyncManager"

// Try max 2 times (original + 1 retry)
internal suspend fun PlaylistSyncManager.fetchSeriesInfo(
        playerApiUrl: String,
        seriesId: String,
        username: String,
        password: String
    ): XtreamSeriesInfoResponse? = withContext(Dispatchers.IO) {
        // The key joins URL and series id, so the same series id on different servers gets
        // separate entries.
        val cacheKey = "$playerApiUrl|$seriesId"
        seriesInfoCache[cacheKey]?.let { return@withContext it }
        // Only an IOException leads to the next attempt; every other outcome returns inside the
        // loop.
        for (attempt in 1..2) {
            try {
                val resp = apiService.getSeriesInfo(
                    url = playerApiUrl, 
                    username = username, 
                    password = password, 
                    seriesId = seriesId
                )
                // An HTTP error is not retried.
                if (!resp.isSuccessful) {
                    Log.w(TAG, "get_series_info série $seriesId : HTTP ${resp.code()}")
                    return@withContext null
                }
                val body = resp.body()
                // Only cache a response with actual episodes.
                if (body != null && !body.episodes.isNullOrEmpty()) seriesInfoCache[cacheKey] = body
                val eps = body?.episodes
                if (eps.isNullOrEmpty()) {
                    Log.w(TAG, "get_series_info série $seriesId : aucun épisode dans la réponse")
                }
                return@withContext body
            } catch (e: IOException) {
                Log.w(TAG, "get_series_info série $seriesId : essai $attempt échoué (${e::class.java.simpleName})")
            } catch (e: Exception) {
                Log.w(TAG, "get_series_info série $seriesId : réponse illisible", e)
                return@withContext null
            }
        }
        // Reached only after both attempts threw IOException.
        null
    }

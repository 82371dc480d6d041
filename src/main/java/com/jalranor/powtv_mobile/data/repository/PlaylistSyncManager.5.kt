package com.jalranor.powtv_mobile.data.repository

import android.content.Context
import com.jalranor.powtv_mobile.data.model.ImportProgress
import com.jalranor.powtv_mobile.data.model.ImportStage
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.model.XtreamCategory
import com.jalranor.powtv_mobile.data.model.XtreamSeriesInfoResponse
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.exp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Singleton
class PlaylistSyncManager @Inject constructor(
    private val settingsRepository: SettingsRepository,
    @ApplicationContext private val context: Context,
    private val syncScope: CoroutineScope,
) {
    private var bgImportJob: Job? = null
    private var bgImportProfileId: String? = null
    private val seriesInfoCache: MutableMap<String, XtreamSeriesInfoResponse> = mutableMapOf()

    companion object {
        /**
         * Maps [parsed] to a fraction in [start, end] using exponential saturation.
         */
        fun estimatedFraction(parsed: Int, start: Float, end: Float): Float {
            // Saturating curve: 0 parsed gives start, 15 000 gives t ≈ 0.63 (0.29 for 0.1..0.4),
            // and end is never quite reached. Negative counts clamp to start; coerceIn throws if
            // start exceeds end.
            val t = 1f - exp(-parsed / 15_000.0).toFloat()
            return (start + (end - start) * t).coerceIn(start, end)
        }
    }

    // -------------------------------------------------------------------------
    // Xtream Codes API
    // -------------------------------------------------------------------------

    /**
     * Imports the live, movie and series catalogues of an Xtream account.
     * On TV devices (leanback) without [allForeground], only the launch tab's type is
     * imported in the foreground; the remaining types continue in a background job.
     */
    @Throws(IOException::class)
    suspend fun syncXtream(
        playerApiUrl: String,
        baseUrl: String,
        username: String,
        pass: String,
        profileId: String?,
        onProgress: ((ImportProgress) -> Unit)?,
        onClearCache: (() -> Unit)?,
        fullRefresh: Boolean,
        allForeground: Boolean,
    ) {
        val pid = profileId ?: getProfileId()
        importStarted()
        try {
            // The three fetches run concurrently; if one fails, coroutineScope cancels the others
            // and rethrows.
            val (liveCategories, vodCategories, seriesCategories) =
                coroutineScope<Triple<List<XtreamCategory>, List<XtreamCategory>, List<XtreamCategory>>> {
                    val live = async { fetchXtreamCategories(playerApiUrl, username, pass, "get_live_categories") }
                    val vod = async { fetchXtreamCategories(playerApiUrl, username, pass, "get_vod_categories") }
                    val series = async { fetchXtreamCategories(playerApiUrl, username, pass, "get_series_categories") }
                    Triple(live.await(), vod.await(), series.await())
                }
            val liveCategoryNames = liveCategories.associate { it.categoryId to it.categoryName }
            val vodCategoryNames = vodCategories.associate { it.categoryId to it.categoryName }
            val seriesCategoryNames = seriesCategories.associate { it.categoryId to it.categoryName }
            // Trailing slash removed from the base URL.
            val base = formatUrl(baseUrl).removeSuffix("/")

            settingsRepository.setInitialWarmupDone(false)
            // Cached series info from an earlier sync is dropped before any type is imported.
            seriesInfoCache.clear()

            if (!context.packageManager.hasSystemFeature("android.software.leanback") || allForeground) {
                importOneType(
                    fullRefresh, pid, liveCategoryNames, vodCategoryNames, seriesCategoryNames, onProgress,
                    playerApiUrl, base, username, pass, onClearCache, StreamType.LIVE, true, 0.1f, 0.4f
                )
                // Recorded after the first type only, so a failure in a later type still leaves
                // these set.
                settingsRepository.setLastImportTimestamp(pid, System.currentTimeMillis())
                settingsRepository.setLastImportUrl(pid, baseUrl)
                settingsRepository.setLastImportEtag(pid, null)
                markProfileRefreshed(pid)
                importOneType(
                    fullRefresh, pid, liveCategoryNames, vodCategoryNames, seriesCategoryNames, onProgress,
                    playerApiUrl, base, username, pass, onClearCache, StreamType.MOVIE, true, 0.4f, 0.75f
                )
                importOneType(
                    fullRefresh, pid, liveCategoryNames, vodCategoryNames, seriesCategoryNames, onProgress,
                    playerApiUrl, base, username, pass, onClearCache, StreamType.SERIES, true, 0.75f, 0.97f
                )
                importExtraM3uSourcesForXtream(pid)
                onClearCache?.invoke()
                onProgress?.invoke(ImportProgress("Finalisation\u2026", 1.0f, ImportStage.FINALIZING))
                // The outer finally still runs importFinished on this return.
                return
            }

            // The type shown on the launch tab is imported first, the others in the background.
            val launchPage = runCatching { settingsRepository.defaultLaunchPage.first() }.getOrDefault("home")
            val firstType = when (launchPage) {
                "livetv" -> StreamType.LIVE
                "series" -> StreamType.SERIES
                else -> StreamType.MOVIE
            }
            // The remaining types keep LIVE, MOVIE, SERIES order.
            val remainingTypes = listOf(StreamType.LIVE, StreamType.MOVIE, StreamType.SERIES)
                .filter { it != firstType }

            importOneType(
                fullRefresh, pid, liveCategoryNames, vodCategoryNames, seriesCategoryNames, onProgress,
                playerApiUrl, base, username, pass, onClearCache, firstType, true
            )
            settingsRepository.setLastImportTimestamp(pid, System.currentTimeMillis())
            settingsRepository.setLastImportUrl(pid, baseUrl)
            settingsRepository.setLastImportEtag(pid, null)
            markProfileRefreshed(pid)

            // Reported as complete although the remaining types are still pending.
            onProgress?.invoke(ImportProgress("Suite en arri\u00e8re-plan\u2026", 1.0f, ImportStage.BACKGROUND))
            // Waits for any earlier background import to stop before a new one starts, so two
            // never write at once.
            bgImportJob?.cancelAndJoin()

            bgImportProfileId = pid
            // Pairs with the importFinished in the job's finally. The outer finally runs as soon
            // as this function returns, while the job may still be running.
            importStarted()
            // Runs in syncScope and outlives this call, so its failures never reach the caller.
            bgImportJob = syncScope.launch {
                try {
                    for (type in remainingTypes) {
                        importOneType(
                            fullRefresh, pid, liveCategoryNames, vodCategoryNames, seriesCategoryNames, onProgress,
                            playerApiUrl, base, username, pass, onClearCache, type, false
                        )
                    }
                    importExtraM3uSourcesForXtream(pid)
                    onClearCache?.invoke()
                } finally {
                    importFinished()
                }
            }
        } finally {
            importFinished()
        }
    }
}

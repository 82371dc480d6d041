/*
 * Turns each emitted list of playback progress records into the home screen's continue-watching
 * rows. It filters and deduplicates the records, then loads their playlist items in one repository
 * call. It then applies display rules per stream type and the hidden-category sets held by
 * HomeViewModel. Finally it publishes the result to _continueWatching and hands it to the model
 * for episode-number completion.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.playback.PlaybackProgress
import kotlinx.coroutines.flow.FlowCollector

internal class ContinueWatchingCollector(private val model: HomeViewModel) : FlowCollector<List<PlaybackProgress>> {
    override suspend fun emit(value: List<PlaybackProgress>) {
        // Keep entries without a known duration, or watched past 3 s and not within the last 10 s.
        val next =
            value
                .filter { progress ->
                    progress.durationMs <= 0L ||
                        (progress.positionMs >= 3_000 && progress.positionMs <= progress.durationMs - 10_000)
                }.sortedByDescending { it.updatedAtMs }
                .distinctBy { it.localId }
                .take(20)
        // Sorting before distinctBy keeps only the newest record per localId, and at most 20
        // remain; an empty list skips the repository call entirely.
        val itemsById =
            next
                .map { it.localId }
                .takeIf { it.isNotEmpty() }
                ?.let { model.repository.getItemsByIds(it) }
                .orEmpty()
                .associateBy { it.localId }
        val continueWatching =
            next.mapNotNull { progress ->
                val item = itemsById[progress.localId] ?: return@mapNotNull null
                val shouldShow =
                    when (item.streamType) {
                        StreamType.LIVE -> progress.positionMs > 0L
                        // For a 60 000 ms movie, positions from 3 000 to 50 000 ms pass; records
                        // with an unknown duration passed the first filter but fail here.
                        StreamType.MOVIE, StreamType.SERIES ->
                            progress.durationMs > 0L &&
                                progress.positionMs >= 3_000 &&
                                progress.positionMs <= progress.durationMs - 10_000
                        else -> progress.durationMs > 0L && progress.positionMs > 0L
                    }
                if (!shouldShow) {
                    return@mapNotNull null
                }
                val hiddenByCategory =
                    when (item.streamType) {
                        // A blank or null group title becomes null, so it counts as hidden only if
                        // the set holds null.
                        StreamType.LIVE -> item.groupTitle?.takeIf(String::isNotBlank) in model._hiddenLiveCategories.value
                        StreamType.MOVIE -> item.groupTitle?.takeIf(String::isNotBlank) in model._hiddenMovieCategories.value
                        StreamType.SERIES -> item.groupTitle?.takeIf(String::isNotBlank) in model._hiddenSeriesCategories.value
                        else -> false
                    }
                if (hiddenByCategory) {
                    return@mapNotNull null
                }
                // Season and episode come from the pair returned by numeroEpisodeConnu; both stay
                // null when there is no episode id or no pair.
                val episode = progress.episodeId?.let { model.numeroEpisodeConnu(it) }
                ContinueWatchingUi(
                    item,
                    progress,
                    saison = episode?.first,
                    episode = episode?.second,
                )
            }
        // The list is published first, then passed on for episode-number completion.
        model._continueWatching.value = continueWatching
        model.completerNumerosEpisodes(continueWatching)
    }
}

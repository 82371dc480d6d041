/*
 * Scrolls the episode row to the episode whose id matches resumeEpisodeId, or to the start
 * otherwise.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.details

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.jalranor.powtv_mobile.ui.viewmodel.EpisodeUi

internal suspend fun scrollToResumeEpisode(
    resumeEpisodeId: State<Int?>,
    episodes: State<List<EpisodeUi>>,
    episodeRowState: LazyListState,
) {
        // A null resume id or an id with no match gives -1, and both -1 and 0 scroll to item 0.
        val idx = resumeEpisodeId.value?.let { rid ->
            episodes.value.indexOfFirst { it.id == rid }
        } ?: -1
        // Any exception from scrollToItem is caught and dropped.
        runCatching {
            if (idx > 0) episodeRowState.scrollToItem(idx)
            else episodeRowState.scrollToItem(0)
        }
}

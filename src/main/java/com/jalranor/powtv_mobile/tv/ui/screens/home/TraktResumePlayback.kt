/*
 * Turns a Trakt resume entry into navigation. It asks the view model to resolve a playable stream,
 * then calls exactly one of the four callbacks.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.ui.viewmodel.HomeViewModel

internal class TraktResumePlayback(
    private val viewModel: HomeViewModel,
    private val ui: HomeViewModel.TraktResumeUi,
    private val onPlaySeries: (String, Int, String, Int) -> Unit,
    private val onPlayMovie: (String, Int) -> Unit,
    private val onOpenSeries: (Int) -> Unit,
    private val onOpenMovie: (Int) -> Unit,
) {
    /**
     * Suspends while viewModel.resolveResumePlayback works. A null result means no stream was
     * found.
     */
    suspend fun resume() {
        val resolved = viewModel.resolveResumePlayback(ui)
        when {
            // A stream with both a seriesId and an episodeId plays as an episode. The !! below
            // repeat the non-null checks of this condition.
            resolved != null && resolved.seriesId != null && resolved.episodeId != null ->
                onPlaySeries(
                    resolved.url,
                    resolved.localId,
                    resolved.seriesId!!,
                    resolved.episodeId!!,
                )
            // A resolved stream missing either ID plays as a movie with its url and localId.
            resolved != null -> onPlayMovie(resolved.url, resolved.localId)
            // Nothing playable resolved: open the detail screen instead
            ui.item.streamType == StreamType.SERIES -> onOpenSeries(ui.item.localId)
            else -> onOpenMovie(ui.item.localId)
        }
    }
}

/*
 * Disposal result that removes an episode's FocusRequester from the shared focusEpisodes map.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.details

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester
import com.jalranor.powtv_mobile.ui.viewmodel.EpisodeUi

internal class FocusEpisodeDisposable(
    private val focusEpisodes: MutableMap<Int, FocusRequester>,
    private val episode: EpisodeUi,
    private val focusCarte: FocusRequester,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check leaves the entry alone if a newer registration has replaced it with
        // another FocusRequester under the same id.
        if (focusEpisodes[episode.id] === focusCarte) {
            focusEpisodes.remove(episode.id)
        }
    }
}

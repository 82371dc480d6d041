/*
 * Effect body that registers focusCarte under the episode's id in focusEpisodes and returns a
 * FocusEpisodeDisposable that takes it out again.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.details

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.focus.FocusRequester
import com.jalranor.powtv_mobile.ui.viewmodel.EpisodeUi

private class FocusEpisodeEffect(
    private val focusEpisodes: MutableMap<Int, FocusRequester>,
    private val episode: EpisodeUi,
    private val focusCarte: FocusRequester,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
            // This replaces any requester already stored for this id, and the returned disposable
            // removes the entry only while it is still this one.
            focusEpisodes[episode.id] = focusCarte
            return FocusEpisodeDisposable(
                focusEpisodes,
                episode,
                focusCarte,
            )
    }
}

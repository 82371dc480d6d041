/*
 * Stores the episode's id in dernierEpisodeFocus whenever a focus change reports it focused, and
 * leaves the stored id unchanged when focus is lost.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.details

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.jalranor.powtv_mobile.ui.viewmodel.EpisodeUi

private class DernierEpisodeFocusTracker(
    private val episode: EpisodeUi,
    private val dernierEpisodeFocus: MutableState<Int?>,
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
            if (it.isFocused) dernierEpisodeFocus.value = episode.id
    }
}

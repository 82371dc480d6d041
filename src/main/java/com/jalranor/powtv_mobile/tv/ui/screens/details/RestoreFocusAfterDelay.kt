package com.jalranor.powtv_mobile.tv.ui.screens.details

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Attend 150 ms puis rend le focus au dernier épisode ou au bouton de lecture. */
internal suspend fun restoreFocusAfterDelay(
    dernierEpisodeFocus: MutableState<Int?>,
    focusEpisodes: Map<Int, FocusRequester>,
    playButtonFocus: FocusRequester,
) {
    // If the coroutine is cancelled during the 150 ms delay, focus is never restored.
    delay(150L)
    rendreLeFocus(dernierEpisodeFocus, focusEpisodes, playButtonFocus)
}

/** Focus sur le dernier épisode focalisé s'il est encore affiché, sinon sur le bouton de lecture. */
internal fun rendreLeFocus(
    dernierEpisodeFocus: MutableState<Int?>,
    focusEpisodes: Map<Int, FocusRequester>,
    playButtonFocus: FocusRequester,
) {
    val episode = dernierEpisodeFocus.value?.let { focusEpisodes[it] }
    if (episode == null || runCatching { episode.requestFocus() }.isFailure) {
        runCatching { playButtonFocus.requestFocus() }
    }
}

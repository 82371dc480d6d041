package com.jalranor.powtv_mobile.tv.ui.screens.details

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

/** Fait défiler le LazyRow jusqu'à la saison sélectionnée, en ignorant les erreurs. */
internal suspend fun scrollToSelectedSeason(
    seasons: State<List<Int>>,
    selectedSeason: State<Int>,
    seasonRowState: LazyListState,
) {
    val index = seasons.value.indexOf(selectedSeason.value)
    // A season missing from the list gives -1 and skips scrolling. runCatching also swallows
    // cancellation.
    if (index >= 0) {
        runCatching { seasonRowState.animateScrollToItem(index) }
    }
}

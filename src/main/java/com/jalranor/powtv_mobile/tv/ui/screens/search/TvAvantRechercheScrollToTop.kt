/*
 * Suspends while animating the pre-search list's scroll back to item 0.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.foundation.lazy.LazyListState

internal class TvAvantRechercheScrollToTop(
    private val etat: LazyListState,
) {
    suspend operator fun invoke() = etat.animateScrollToItem(0)
}

/*
 * Suspends while animating the results list's scroll back to its first item.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.foundation.lazy.LazyListState

internal class TvResultatsScrollToTop(
    private val etat: LazyListState,
) {
    suspend operator fun invoke() = etat.animateScrollToItem(0)
}

/*
 * Suspends while animating the list until the item at index reaches the viewport start.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.acteur

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToActeurItem(listState: LazyListState, index: Int) {
    listState.animateScrollToItem(index)
}

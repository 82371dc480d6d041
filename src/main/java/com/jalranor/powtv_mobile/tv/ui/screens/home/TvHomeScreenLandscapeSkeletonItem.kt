/*
 * Shows a loading placeholder row through TvRowSkeleton, with the card width taken from the
 * landscapeCardWidth given at construction.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class TvHomeScreenLandscapeSkeletonItem(private val landscapeCardWidth: Dp) {
    @Composable

    operator fun LazyItemScope.invoke() {
        TvRowSkeleton(landscapeCardWidth, 16f / 9f, 5, 18.dp, 12.dp)
    }
}

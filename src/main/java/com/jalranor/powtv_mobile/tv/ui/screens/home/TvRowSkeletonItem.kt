/*
 * Shows a placeholder row of skeleton cards while the row content loads.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Squelette de chargement d'une ligne : 5 cartes 16:9, 18dp / 12dp.
 */
private class TvRowSkeletonItem(
    private val landscapeCardWidth: Float,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The width arrives as a plain Float and becomes dp here, so 240f draws 240dp cards.
        TvRowSkeleton(landscapeCardWidth.dp, 16f / 9f, 5, 18.dp, 12.dp)
    }
}

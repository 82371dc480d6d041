/*
 * Shows the boot splash as the content of an AnimatedVisibility block.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

@Composable
fun AnimatedVisibilityScope.TvBootSplashContent() {
    TvBootSplash()
}

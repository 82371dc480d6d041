/*
 * Holds two fixed composable lambdas for the screensaver: one shows a caption for the current
 * image, and the other shows a faint hint for leaving the screensaver.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.veille

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.jalranor.powtv_mobile.core.R
import com.jalranor.powtv_mobile.data.veille.ImageVeille

internal object ComposableSingletonsEcranVeilleTv {
    /**
     * A null image renders nothing, so an absent image leaves the slot empty.
     */
    @JvmField
    val lambda1: @Composable (AnimatedContentScope.(ImageVeille?) -> Unit) = { image ->
        if (image != null) Legende(image)
    }
    /**
     * The text comes from string resources, so it follows the device language.
     */
    @JvmField
    val lambda2: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        Text(
            stringResource(R.string.screensaver_exit_hint),
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 13.sp
        )
    }
}

/*
 * Renders EcranVeilleTv from the current image list, reading the State inside the overlay's
 * AnimatedVisibility scope so list changes recompose it.
 */
package com.jalranor.powtv_mobile.tv

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jalranor.powtv_mobile.data.veille.ImageVeille
import com.jalranor.powtv_mobile.tv.ui.screens.veille.EcranVeilleTv

@Composable
fun AnimatedVisibilityScope.VeilleAnimatedContent(imagesVeille: State<List<ImageVeille>>) {
    EcranVeilleTv(images = imagesVeille.value)
}

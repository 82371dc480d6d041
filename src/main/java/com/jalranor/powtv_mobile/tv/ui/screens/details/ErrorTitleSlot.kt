package com.jalranor.powtv_mobile.tv.ui.screens.details

import androidx.compose.runtime.Composable
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/** Affiche le titre en texte quand l'image ne peut pas être chargée. */
@Suppress("UNUSED_PARAMETER")
@Composable
private fun SubcomposeAsyncImageScope.ErrorTitleSlot(
    error: AsyncImagePainter.State.Error,
    titleText: @Composable () -> Unit,
) {
    // The error state is ignored, so every load failure shows the same text title.
    titleText()
}

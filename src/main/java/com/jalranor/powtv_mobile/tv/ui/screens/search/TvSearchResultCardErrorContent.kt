/*
 * Acts as the error slot for a result card image, setting the shared loadFailed flag once the
 * image load fails.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

internal class TvSearchResultCardErrorContent(private val loadFailed: MutableState<Boolean>) {
    @Composable
    operator fun SubcomposeAsyncImageScope.invoke(error: AsyncImagePainter.State.Error) {
        // Keyed on Unit, the effect runs once on entering composition, not on each recomposition.
        LaunchedEffect(Unit) {
            loadFailed.value = true
        }
    }
}

/*
 * Keeps one shared composable lambda for an async image's loading slot that ignores the Loading
 * state and draws ShimmerBox at full size.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/**
 * As a singleton object, the lambda is created once and reused across every recomposition.
 */
object ComposableSingletonsTvSearchScreen {
  // Shimmer placeholder shown while a SubcomposeAsyncImage is loading.
  internal val loadingShimmer: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
      { ShimmerBox(Modifier.fillMaxSize()) }
}

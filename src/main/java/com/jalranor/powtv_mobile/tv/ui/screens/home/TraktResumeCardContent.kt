/*
 * Draws one Trakt resume entry as a landscape card with a title, an image and an optional progress
 * bar. A click launches a coroutine that runs TraktResumePlayback.resume, which picks between
 * playing and opening a detail screen.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.jalranor.powtv_mobile.ui.viewmodel.HomeViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TraktResumeCardContent(
    private val ui: HomeViewModel.TraktResumeUi,
    private val landscapeCardWidth: Float,
    private val scope: CoroutineScope,
    private val viewModel: HomeViewModel,
    private val onPlaySeries: (String, Int, String, Int) -> Unit,
    private val onPlayMovie: (String, Int) -> Unit,
    private val onOpenSeries: (Int) -> Unit,
    private val onOpenMovie: (Int) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A blank backdrop URL counts as missing, so a blank backdrop with a non-blank logo shows
        // the logo. When both are null or blank, imageUrl is null.
        val name = ui.item.name
        // Prefer the backdrop, fall back to the logo
        val backdropUrl = ui.item.backdropUrl?.takeUnless { it.isBlank() }
            ?: ui.item.logoUrl?.takeUnless { it.isBlank() }
        // Progress is a percentage; only shown when above zero
        val progress = (ui.progress / 100.0).toFloat().takeIf { it > 0f }
        // The lambda is rebuilt only when ui, the scope, the view model or a callback changes.
        // Resolving playback suspends, so it runs in the launched coroutine rather than on the
        // click itself.
        val onClick = remember(
            scope, viewModel, ui, onPlaySeries, onPlayMovie, onOpenSeries, onOpenMovie,
        ) {
            {
                scope.launch {
                    TraktResumePlayback(
                        viewModel = viewModel,
                        ui = ui,
                        onPlaySeries = onPlaySeries,
                        onPlayMovie = onPlayMovie,
                        onOpenSeries = onOpenSeries,
                        onOpenMovie = onOpenMovie,
                    ).resume()
                }
                // This makes the lambda return Unit, not the Job from launch, so it matches the
                // card's () -> Unit onClick.
                Unit
            }
        }
        TvLandscapeCard(
            title = name,
            imageUrl = backdropUrl,
            width = landscapeCardWidth.dp,
            progress = progress,
            onClick = onClick,
        )
    }
}

/*
 * Renders one card of the Trakt resume row inside RowCardWrapper. It decides whether this card
 * receives the row's focus requester, builds the hero info for focus, and delegates drawing and
 * clicks to TraktResumeCardContent. The lastFocusedSection and lastFocusedIndex state it reads is
 * shared with the rest of the home screen.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.jalranor.powtv_mobile.ui.viewmodel.HomeViewModel

import kotlinx.coroutines.CoroutineScope

internal class TraktResumeRowItem(
    private val traktResumeFirstFocus: FocusRequester,
    private val onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    private val traktResume: State<List<HomeViewModel.TraktResumeUi>>,
    private val lastFocusedSection: MutableState<String?>,
    private val lastFocusedIndex: MutableState<Int>,
    private val landscapeCardWidth: Float,
    private val scope: CoroutineScope,
    private val viewModel: HomeViewModel,
    private val onPlaySeries: (String, Int, String, Int) -> Unit,
    private val onPlayMovie: (String, Int) -> Unit,
    private val onOpenSeries: (Int) -> Unit,
    private val onOpenMovie: (Int) -> Unit,
) : @Composable (HomeViewModel.TraktResumeUi) -> Unit {
    @Composable
    override fun invoke(ui: HomeViewModel.TraktResumeUi) {
        RowCardWrapper(
            // Only the card that should regain focus gets the row's focus requester
            requester = if (
                traktResume.value.indexOf(ui) ==
                indexCible(lastFocusedSection, lastFocusedIndex, "trakt_resume")
            ) {
                traktResumeFirstFocus
            } else {
                null
            },
            info = ui.item.toHero(),
            onFocus = onHeroFocus,
            content = { TraktResumeCardContent(
                ui = ui,
                landscapeCardWidth = landscapeCardWidth,
                scope = scope,
                viewModel = viewModel,
                onPlaySeries = onPlaySeries,
                onPlayMovie = onPlayMovie,
                onOpenSeries = onOpenSeries,
                onOpenMovie = onOpenMovie,
            )() },
        )
    }
}

package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import com.jalranor.powtv_mobile.ui.viewmodel.ContinueWatchingUi

/**
 * Item du rail « Continuer à regarder ». `continueWatchingFirstFocus` est attaché à l'item dont
 * l'index correspond à la cible de focus de la section.
 */
@Composable
internal fun ContinueWatchingRowItem(
    continueWatchingFirstFocus: FocusRequester,
    onHeroFocus: (HeroInfo, Boolean) -> Unit,
    continueWatching: State<List<ContinueWatchingUi>>,
    lastFocusedSection: MutableState<String>,
    lastFocusedIndex: MutableState<Int>,
    landscapeCardWidth: Dp,
    lancerReprise: (ContinueWatchingUi) -> Unit,
    ui: ContinueWatchingUi,
) {
    // The "continue" key must match the section name recorded for this rail in lastFocusedSection.
    // Equal entries share the first index, as in the history rail.
    RowCardWrapper(
        firstFocus = if (continueWatching.value.indexOf(ui) == indexCible(lastFocusedSection, lastFocusedIndex, "continue")) continueWatchingFirstFocus else null,
        info        = ui.item.toHero(),
        onHeroFocus = onHeroFocus,
    ) {
        // The width comes from the caller, so every card in the rail shares it.
        ContinueWatchingCardContent(ui = ui, landscapeCardWidth = landscapeCardWidth, lancerReprise = lancerReprise)
    }
}

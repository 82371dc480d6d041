package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.ContinueWatchingUi
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Item du rail « Continuer à regarder ». `continueWatchingFirstFocus` est attaché à l'item dont
 * l'index correspond à la cible de focus de la section.
 */
@Composable
internal fun ContinueWatchingRowItem(
    continueWatchingFirstFocus: FocusRequester,
    onHeroFocus: (HeroInfo?, Boolean) -> Unit,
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
        requester = if (continueWatching.value.indexOf(ui) == indexCible(lastFocusedSection, lastFocusedIndex, "continue")) continueWatchingFirstFocus else null,
        info        = ui.item.toHero(),
        onFocus     = onHeroFocus,
    ) {
        // The width comes from the caller, so every card in the rail shares it.
        ContinueWatchingCardContent(ui = ui, landscapeCardWidth = landscapeCardWidth, lancerReprise = lancerReprise)
    }
}

/*
 * Renders the resume-watching row of the home screen as a lazy-list item. Invoking it inside a
 * LazyItemScope reads the current continue-watching list and builds a TvRow of landscape cards.
 * When focus moves in the row, snapToRow is called with the "continue" key, and the focused index
 * is written into the shared lastFocusedIndex. indexCible then reads that index back to decide
 * which card carries the row's first-focus requester. Clicking a card passes its entry to
 * lancerReprise.
 */

/**
 * Ligne « Reprendre la lecture » : fiches en mode paysage, snap au focus,
 * libellé `resume_watching`, first-focus réservé à l'index mémorisé de la
 * section « continue ».
 */
class ContinueWatchingRowItem(
    private val lastFocusedSection: MutableState<String>,
    private val sectionKeys: State<List<String>>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val rowTrailingPx: Int,
    private val snapJob: AtomicReference<Job?>,
    private val lastFocusedIndex: MutableState<Int>,
    private val continueWatching: State<List<ContinueWatchingUi>>,
    private val userFocused: MutableState<Boolean>,
    private val continueWatchingFirstFocus: FocusRequester,
    private val onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    private val landscapeCardWidth: Dp,
    private val lancerReprise: (ContinueWatchingUi) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val titre = stringResource(R.string.resume_watching)
        val items = continueWatching.value
        // The snap lambda is memoized on the shared objects listed here, so TvRow receives the
        // same instance across recompositions; a change to any of these keys builds a new lambda.
        val snapContinue = remember(lastFocusedSection, sectionKeys, scope, listState, rowTrailingPx, snapJob) {
            { snapToRow(scope, snapJob, userFocused, lastFocusedSection, sectionKeys, listState, rowTrailingPx, "continue") }
        }
        // Stores the index of each focused card in the shared lastFocusedIndex state, which the
        // first-focus choice below reads back.
        val focusIndex = remember(lastFocusedIndex) { { idx: Int -> lastFocusedIndex.value = idx } }
        TvRow(
            title = titre,
            items = items,
            itemLabel = { it.item.localId },
            onFocus = snapContinue,
            onIndexChanged = focusIndex,
        ) { cducw: ContinueWatchingUi ->
            RowCardWrapper(
                continueWatchingFirstFocus.takeIf {
                    // Only the card whose position equals indexCible's result for "continue" gets
                    // the requester, and every other card gets null. For example, a result of 2
                    // gives it to the third card. indexOf compares entries by equality and returns
                    // the first match.
                    continueWatching.value.indexOf(cducw) == indexCible(lastFocusedSection, lastFocusedIndex, "continue")
                },
                cducw.item.toHero(),
                onHeroFocus,
            ) {
                // The card width comes from the constructor, while the progress and remaining-time
                // text come from the entry itself.
                ContinueWatchingCardContent(cducw, landscapeCardWidth, lancerReprise)
            }
        }
    }
}

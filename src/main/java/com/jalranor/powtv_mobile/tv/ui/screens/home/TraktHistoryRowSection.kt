/*
 * Builds the home screen's Trakt history rail inside a lazy-list item from the current
 * traktHistory list, drawing each entry with TraktHistoryRowItem. Focus state is shared with the
 * other rails. Focusing this row calls snapToRow with the "trakt_history" key, and each focused
 * index is written to lastFocusedIndex. The items read both back through indexCible with that same
 * key to decide which card carries traktHistoryFirstFocus.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.tv.R
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Rail de l'historique Trakt. */
@Composable
internal fun LazyItemScope.TraktHistoryRowSection(
    lastFocusedSection: MutableState<String>,
    sectionKeys: State<List<String>>,
    scope: CoroutineScope,
    listState: LazyListState,
    rowTrailingPx: Int,
    snapJob: AtomicReference<Job?>,
    lastFocusedIndex: MutableState<Int>,
    traktHistory: State<List<PlaylistItem>>,
    userFocused: MutableState<Boolean>,
    traktHistoryFirstFocus: FocusRequester,
    onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    onOpenSeries: (localId: Int) -> Unit,
    onOpenMovie: (localId: Int) -> Unit,
) {
    // lastFocusedIndex is one state for all rails, so the index written here only has meaning
    // together with lastFocusedSection, which snapToRow receives. Unlike the remembered lambdas of
    // the continue-watching row, these lambdas are rebuilt on each recomposition.
    TvRow(
        title           = stringResource(R.string.trakt_history),
        items           = traktHistory.value,
        itemLabel       = { it.localId },
        onFocus         = { snapToRow(scope, snapJob, userFocused, lastFocusedSection, sectionKeys, listState, rowTrailingPx, "trakt_history") },
        onIndexChanged  = { lastFocusedIndex.value = it },
        content         = { item: PlaylistItem ->
            TraktHistoryRowItem(
                traktHistoryFirstFocus = traktHistoryFirstFocus,
                onHeroFocus = onHeroFocus,
                traktHistory = traktHistory,
                lastFocusedSection = lastFocusedSection,
                lastFocusedIndex = lastFocusedIndex,
                onOpenSeries = onOpenSeries,
                onOpenMovie = onOpenMovie,
                item = item,
            )
        },
    )
}

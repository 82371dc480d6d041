/*
 * Builds the recent series row for a lazy list item from the current recentSeries list. Each entry
 * is drawn with RecentSeriesHeroItem, which receives the shared focus state and the onOpenSeries
 * callback that takes an Int. Focusing the row calls snapToRow with the "recent_series" key, and
 * each index change is stored in lastFocusedIndex.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.tv.R
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Rangée des séries récentes. */
internal class RecentSeriesRow(
    private val lastFocusedSection: MutableState<String?>,
    private val sectionKeys: State<List<String>>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val rowTrailingPx: Int,
    private val snapJob: AtomicReference<Job?>,
    private val lastFocusedIndex: MutableState<Int>,
    private val recentSeries: State<List<PlaylistItem>>,
    private val userFocused: MutableState<Boolean>,
    private val recentSeriesFirstFocus: FocusRequester,
    private val onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    private val onOpenSeries: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
            // The title is resolved from string resources on every composition, like the channel
            // row's title.
            val label = stringResource(R.string.recent_series)
            // onFocus and onIndexChanged are remembered on the states they capture, so TvRow keeps
            // the same callbacks across recompositions unless a key changes. The content lambda is
            // not remembered and builds a new RecentSeriesHeroItem for each item it draws.
            TvRow(
                title = label,
                items = recentSeries.value,
                itemLabel = remember { { item: PlaylistItem -> item.localId } },
                content = { item: PlaylistItem ->
                    RecentSeriesHeroItem(
                        recentSeriesFirstFocus, onHeroFocus, recentSeries, lastFocusedSection, lastFocusedIndex, onOpenSeries)(item)
                },
                onFocus = remember(lastFocusedSection, sectionKeys, scope, listState, rowTrailingPx, snapJob) {
                    { -> snapToRow(scope, snapJob, userFocused, lastFocusedSection, sectionKeys, listState, rowTrailingPx, "recent_series") }
                },
                onIndexChanged = remember(lastFocusedIndex) { { i: Int -> lastFocusedIndex.value = i } },
            )
        }
}

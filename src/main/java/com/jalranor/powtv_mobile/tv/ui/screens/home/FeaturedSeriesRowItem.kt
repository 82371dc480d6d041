/*
 * Builds the "Featured series" row of the home list from tmdbFeaturedSeries, as an extension that
 * must be called inside a LazyItemScope. When the row takes focus, it calls snapToRow with the
 * "featured_series" key, the list state, the trailing padding and the snapJob reference. Each
 * index change is recorded in lastFocusedIndex. Every card is a FeaturedSeriesHeroItem that shares
 * the same lastFocusedSection, lastFocusedIndex and focus requester, so focus can return to the
 * last card used.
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

import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.MatchedTmdbTv

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class FeaturedSeriesRowItem(
    private val lastFocusedSection: MutableState<String>,
    private val sectionKeys: State<List<String>>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val rowTrailingPx: Int,
    private val snapJob: AtomicReference<Job?>,
    private val lastFocusedIndex: MutableState<Int>,
    private val tmdbFeaturedSeries: State<List<MatchedTmdbTv>>,
    private val userFocused: MutableState<Boolean>,
    private val featuredSeriesFirstFocus: FocusRequester,
    private val onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    private val onOpenSeries: (Int) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        TvRow(
            title = stringResource(R.string.featured_series),
            items = tmdbFeaturedSeries.value,
            itemLabel = remember { { it: MatchedTmdbTv -> it.localId } },
            onFocus = remember(lastFocusedSection, sectionKeys, scope, listState, rowTrailingPx, snapJob) { { snapToRow(scope, snapJob, userFocused, lastFocusedSection, sectionKeys, listState, rowTrailingPx, "featured_series") } },
            onIndexChanged = remember(lastFocusedIndex) { { index: Int -> lastFocusedIndex.value = index } }
        ) { matched -> FeaturedSeriesHeroItem(featuredSeriesFirstFocus, onHeroFocus, tmdbFeaturedSeries, lastFocusedSection, lastFocusedIndex, onOpenSeries)(matched) }
    }
}

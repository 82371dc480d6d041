/*
 * Builds the trending-series row as a lazy-list item, like the recent-movies row but with
 * landscape cards spaced 18.dp apart. The class is invoked as a composable and feeds
 * tmdbTrendingSeries to TvRow. Row focus calls snapToRow with the "trending_series" key, and the
 * focused index is stored in lastFocusedIndex. Each item becomes a TrendingSeriesRowContent that
 * shares the same focus state, card width and open callback.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.MatchedTmdbTv

/**
 * The fields are shared state holders. lastFocusedSection and lastFocusedIndex are the same
 * objects that TrendingSeriesRowContent later compares against when it places the focus requester.
 */
internal class TrendingSeriesRowItem(
    val lastFocusedSection: androidx.compose.runtime.MutableState<String>,
    val sectionKeys: androidx.compose.runtime.State<List<String>>,
    val scope: kotlinx.coroutines.CoroutineScope,
    val listState: androidx.compose.foundation.lazy.LazyListState,
    val rowTrailingPx: Int,
    val snapJob: java.util.concurrent.atomic.AtomicReference<kotlinx.coroutines.Job?>,
    val lastFocusedIndex: androidx.compose.runtime.MutableState<Int>,
    val tmdbTrendingSeries: androidx.compose.runtime.State<List<MatchedTmdbTv>>,
    val userFocused: androidx.compose.runtime.MutableState<Boolean>,
    val trendingSeriesFirstFocus: androidx.compose.ui.focus.FocusRequester,
    val onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    val landscapeCardWidth: Dp,
    val onOpenSeries: (Int) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The "trending_series" key given to snapToRow is also the key TrendingSeriesRowContent
        // passes to indexCible, so the two must be changed together.
        TvRow(
            title = stringResource(R.string.trending_series),
            items = tmdbTrendingSeries.value,
            itemLabel = { it.localId },
            itemSpacing = 18.dp,
            onFocus = {
                snapToRow(scope, snapJob, userFocused, lastFocusedSection, sectionKeys, listState, rowTrailingPx, "trending_series")
            },
            onIndexChanged = { lastFocusedIndex.value = it },
            content = { TrendingSeriesRowContent(
                trendingSeriesFirstFocus = trendingSeriesFirstFocus,
                onHeroFocus = onHeroFocus,
                tmdbTrendingSeries = tmdbTrendingSeries,
                lastFocusedSection = lastFocusedSection,
                lastFocusedIndex = lastFocusedIndex,
                landscapeCardWidth = landscapeCardWidth,
                onOpenSeries = onOpenSeries
            )(it) },
        )
    }
}

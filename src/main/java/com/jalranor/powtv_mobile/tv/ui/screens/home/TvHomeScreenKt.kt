package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.jalranor.powtv_mobile.data.model.MatchedTmdbMovie
import com.jalranor.powtv_mobile.data.model.MatchedTmdbTv
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.ui.viewmodel.ContinueWatchingUi
import com.jalranor.powtv_mobile.ui.viewmodel.HomeViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.PlaylistSwitchViewModel
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Reloads the Trakt content each time the screen is resumed.
private fun DisposableEffectScope.lifecycleObserverEffect(
    owner: LifecycleOwner,
    model: HomeViewModel,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) model.loadTraktContent()
    }
    // If the owner is already resumed, adding the observer replays ON_RESUME, so content also
    // loads when the effect first runs.
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops reloads after the screen leaves composition. A
    // restarted effect registers a fresh observer.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

private fun continueWatchingClick(
    ui: ContinueWatchingUi,
    model: HomeViewModel,
    scope: CoroutineScope,
    onResume: (String, String, String, String) -> Unit,
    onPlay: (String) -> Unit,
    onSeries: (String) -> Unit,
    onMovie: (String, Int) -> Unit,
) {
    when (ui.item.streamType) {
        StreamType.MOVIE -> onMovie(ui.item.streamUrl, ui.item.localId)
        // Series go through lancerReprise inside a coroutine of scope. Movies and other types
        // navigate directly.
        StreamType.SERIES -> scope.launch { lancerReprise(ui, model, onResume, onSeries) }
        else -> onPlay(ui.item.streamUrl)
    }
}

private fun firstFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun secondFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun thirdFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setThirdFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isProfilePickerShown(state: MutableState<Boolean>): Boolean = state.value

private fun setProfilePickerShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun focusedSectionKey(state: MutableState<String>): String = state.value

private fun savedRowIndex(state: MutableState<Int>): Int = state.value

internal fun setSavedRowIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

// Returns the remembered item index only when the row is the one that was last focused.
internal fun targetIndex(sectionKey: MutableState<String>, rowIndex: MutableState<Int>, key: String): Int {
    // Only the last focused row returns to its saved item. Every other row starts at item 0.
    if (key == focusedSectionKey(sectionKey)) {
        return savedRowIndex(rowIndex)
    }
    return 0
}

private fun isSnapping(state: MutableState<Boolean>): Boolean = state.value

private fun setSnapping(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Picks the requester of the first non-empty row, in display order.
private fun firstFocusRequester(
    moviesRequester: FocusRequester,
    continueWatchingRequester: FocusRequester,
    itemsARequester: FocusRequester,
    moreMoviesRequester: FocusRequester,
    itemsBRequester: FocusRequester,
    itemsCRequester: FocusRequester,
    seriesRequester: FocusRequester,
    moreSeriesRequester: FocusRequester,
    itemsDRequester: FocusRequester,
    movies: State<List<MatchedTmdbMovie>>,
    continueWatching: State<List<ContinueWatchingUi>>,
    itemsA: State<List<PlaylistItem>>,
    moreMovies: State<List<MatchedTmdbMovie>>,
    itemsB: State<List<PlaylistItem>>,
    itemsC: State<List<PlaylistItem>>,
    series: State<List<MatchedTmdbTv>>,
    moreSeries: State<List<MatchedTmdbTv>>,
    itemsD: State<List<PlaylistItem>>,
): FocusRequester? {
    // Rows are checked in display order. The function returns null when every row is empty.
    if (movies.value.isNotEmpty()) return moviesRequester
    if (continueWatching.value.isNotEmpty()) return continueWatchingRequester
    if (itemsA.value.isNotEmpty()) return itemsARequester
    if (moreMovies.value.isNotEmpty()) return moreMoviesRequester
    if (itemsB.value.isNotEmpty()) return itemsBRequester
    if (itemsC.value.isNotEmpty()) return itemsCRequester
    if (series.value.isNotEmpty()) return seriesRequester
    if (moreSeries.value.isNotEmpty()) return moreSeriesRequester
    if (itemsD.value.isNotEmpty()) return itemsDRequester
    return null
}

private fun heroInfo(state: MutableState<HeroInfo>): HeroInfo = state.value

private fun readTextA(state: MutableState<String>): String = state.value

private fun requesterForSection(
    top10Requester: FocusRequester,
    traktHistoryRequester: FocusRequester,
    continueRequester: FocusRequester,
    favoritesRequester: FocusRequester,
    sportTodayRequester: FocusRequester,
    liveNowRequester: FocusRequester,
    traktResumeRequester: FocusRequester,
    traktWatchlistRequester: FocusRequester,
    featuredMoviesRequester: FocusRequester,
    recentMoviesRequester: FocusRequester,
    trendingSeriesRequester: FocusRequester,
    featuredSeriesRequester: FocusRequester,
    recentSeriesRequester: FocusRequester,
    recentChannelsRequester: FocusRequester,
    key: String?,
): FocusRequester? = when (key) {
    "favorites" -> favoritesRequester
    "trakt_resume" -> traktResumeRequester
    "continue" -> continueRequester
    "sport_today" -> sportTodayRequester
    "trakt_watchlist" -> traktWatchlistRequester
    "trakt_history" -> traktHistoryRequester
    "trending_series" -> trendingSeriesRequester
    "top10" -> top10Requester
    "featured_movies" -> featuredMoviesRequester
    "featured_series" -> featuredSeriesRequester
    "live_now" -> liveNowRequester
    "recent_movies" -> recentMoviesRequester
    "recent_series" -> recentSeriesRequester
    "recent_channels" -> recentChannelsRequester
    else -> null
}

private fun readTextB(state: MutableState<String>): String = state.value

private fun readTextC(state: MutableState<String>): String = state.value

// Scrolls the row list so that the row of [key] ends up vertically centered, cancelling any previous snap.
internal fun snapToRow(
    scope: CoroutineScope,
    snapJob: AtomicReference<Job>,
    snapping: MutableState<Boolean>,
    sectionKey: MutableState<String>,
    rowKeys: State<List<String>>,
    listState: LazyListState,
    rowTrailingPx: Int,
    key: String,
) {
    // The flag and the focused key are set even when key is not in rowKeys, though no scroll
    // happens then.
    setSnapping(snapping, true)
    sectionKey.value = key
    val index = rowKeys.value.indexOf(key)
    if (index >= 0) {
        val job = scope.launch {
            // Layout info only covers visible items, so an off-screen row is first scrolled into
            // view to get its offset and size.
            if (listState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
                listState.animateScrollToItem(index)
            }
            val layoutInfo = listState.layoutInfo
            val info = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
            if (info == null) {
                // If the row is still not laid out after that scroll, settle for aligning it to
                // the top and skip centering.
                listState.animateScrollToItem(index)
                return@launch
            }
            // Centers the row without its trailing padding. For example, a viewport from 0 to
            // 1080, a row of size 400 and rowTrailingPx 40 give (1080 - 360) / 2 = 360. A row
            // taller than the viewport yields 0, which aligns it to the top.
            val centerOffset = ((layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset -
                (info.size - rowTrailingPx)) / 2).coerceAtLeast(0)
            // With a row offset of 700 and the 360 above, this scrolls down by 340. A negative
            // delta scrolls up.
            val delta = (info.offset - layoutInfo.viewportStartOffset - centerOffset).toFloat()
            // Skips scrolls of less than one pixel, so an already centered row does not start an
            // animation.
            if (abs(delta) >= 1.0f) {
                listState.animateScrollBy(delta)
            }
        }
        // Only the latest snap keeps running. The previous job is cancelled after the new one is
        // stored, so rapid focus moves end on the last key.
        snapJob.getAndSet(job)?.cancel()
    }
}

private fun nestedFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setNestedFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun switchProfile(
    model: PlaylistSwitchViewModel,
    profilePickerShown: MutableState<Boolean>,
    profile: Profile,
) {
    // The picker is hidden before the switch begins.
    setProfilePickerShown(profilePickerShown, false)
    model.switchTo(profile)
}

/*
 * Builds the recent channels row for a lazy list item by feeding the current recent channel list
 * to TvRow. RecentChannelsItemContent draws each entry, and focusing the row calls snapToRow with
 * the "recent_channels" key. Each index change is written to lastFocusedIndex, which the item
 * content reads back through indexCible to pick the entry that takes the first-focus requester.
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
import androidx.compose.ui.unit.Dp
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.tv.R
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Rangée des chaînes récentes (paysage 16:9). */
internal class RecentChannelsRow(
    private val lastFocusedSection: MutableState<String?>,
    private val sectionKeys: State<List<String>>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val rowTrailingPx: Int,
    private val snapJob: AtomicReference<Job?>,
    private val lastFocusedIndex: MutableState<Int>,
    private val recentChannels: State<List<PlaylistItem>>,
    private val userFocused: MutableState<Boolean>,
    private val recentChannelsFirstFocus: FocusRequester,
    private val onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    private val landscapeCardWidth: Dp,
    private val onPlayChannel: (String) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
            // The title is read from string resources on each composition, so it follows the
            // current configuration.
            val label = stringResource(R.string.recent_channels)
            // The key "recent_channels" given to snapToRow must stay identical to the literal in
            // RecentChannelsItemContent, because both calls receive lastFocusedSection along with
            // this key. itemLabel is remembered without keys because it depends only on its
            // argument.
            TvRow(
                title = label,
                items = recentChannels.value,
                itemLabel = remember { { item: PlaylistItem -> item.localId } },
                content = { item: PlaylistItem ->
                    RecentChannelsItemContent(
                        recentChannelsFirstFocus, onHeroFocus, recentChannels, lastFocusedSection, lastFocusedIndex,
                        landscapeCardWidth, onPlayChannel)(item)
                },
                onFocus = remember(lastFocusedSection, sectionKeys, scope, listState, rowTrailingPx, snapJob) {
                    { -> snapToRow(scope, snapJob, userFocused, lastFocusedSection, sectionKeys, listState, rowTrailingPx, "recent_channels") }
                },
                onIndexChanged = remember(lastFocusedIndex) { { i: Int -> lastFocusedIndex.value = i } },
            )
        }
}

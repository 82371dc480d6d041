/*
 * Wraps one recent channel card and gives it the first-focus requester only when its index in the
 * current list equals indexCible's result for "recent_channels"; every other item gets null.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import com.jalranor.powtv_mobile.data.model.PlaylistItem

internal class RecentChannelsItemContent(
    private val recentChannelsFirstFocus: FocusRequester,
    private val onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    private val recentChannels: State<List<PlaylistItem>>,
    private val lastFocusedSection: MutableState<String?>,
    private val lastFocusedIndex: MutableState<Int>,
    private val landscapeCardWidth: Dp,
    private val onPlayChannel: (String) -> Unit,
) {
    @Composable
    operator fun invoke(item: PlaylistItem) {
            // indexOf returns the first match, so among duplicate items only the first can get the
            // requester, and an item absent from the list yields -1.
            RowCardWrapper(
                requester = if (recentChannels.value.indexOf(item) ==
                    indexCible(lastFocusedSection, lastFocusedIndex, "recent_channels")) recentChannelsFirstFocus else null,
                null,
                onFocus = onHeroFocus,
            ) { ChannelCardContent(item, landscapeCardWidth, onPlayChannel)() }
        }
}

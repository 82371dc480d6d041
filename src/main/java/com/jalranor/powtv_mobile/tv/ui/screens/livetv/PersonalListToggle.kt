/*
 * Flips a channel's local personal-list flag, passes the channel to a callback, and may then move
 * focus after a short pause.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import androidx.compose.ui.focus.FocusRequester
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PersonalListToggle(
    private val onTogglePersonalList: (PlaylistItem) -> Unit,
    private val channel: PlaylistItem,
    private val title: String,
    private val scope: CoroutineScope,
    private val localIsPersonalList: androidx.compose.runtime.MutableState<Boolean>,
    private val channels: List<PlaylistItem>,
    private val categoriesFocusRequester: FocusRequester,
    private val focusRequester: FocusRequester
) : () -> Unit {
    override fun invoke() {
        // The old value is kept so that focus only moves on a true-to-false flip.
        val wasPersonalList = localIsPersonalList.value
        localIsPersonalList.value = !localIsPersonalList.value
        onTogglePersonalList(channel)
        // Focus moves only when the category title contains "Liste Personnel", in any case.
        if (wasPersonalList && title.contains("Liste Personnel", ignoreCase = true)) {
            // The 100 ms delay lets the UI update first.
            scope.launch {
                // Small delay to let the UI update
                delay(100)

                try {
                    // This uses the list given at construction: with zero or one channels focus
                    // goes to the categories, otherwise to the channel list.
                    if (channels.size <= 1) {
                        categoriesFocusRequester.requestFocus()
                    } else {
                        focusRequester.requestFocus()
                    }
                } catch (e: Throwable) {
                    // Focus request failures are ignored
                }
            }
        }
        // If not in "Liste Personnel", do nothing
    }
}

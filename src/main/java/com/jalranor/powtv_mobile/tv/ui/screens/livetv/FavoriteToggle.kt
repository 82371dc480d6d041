package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import androidx.compose.ui.focus.FocusRequester
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FavoriteToggle(
    private val onToggleFavorite: (PlaylistItem) -> Unit,
    private val channel: PlaylistItem,
    private val title: String,
    private val libelleFavoris: String,
    private val scope: CoroutineScope,
    private val localIsFavorite: androidx.compose.runtime.MutableState<Boolean>,
    private val channels: List<PlaylistItem>,
    private val categoriesFocusRequester: FocusRequester,
    private val focusRequester: FocusRequester
) : () -> Unit {
    /**
     * The local state flips first so the icon changes at once, then the channel is passed to the
     * callback.
     */
    override fun invoke() {
        localIsFavorite.value = !localIsFavorite.value
        onToggleFavorite(channel)

        // Only move focus if we're in the favoris category
        if (title == libelleFavoris || 
            title.contains("Favoris", ignoreCase = true) ||
            title.contains("Favorites", ignoreCase = true)) {
                        
            scope.launch {
                // Small delay to let the UI update
                delay(100)
                            
                // channels is the list given at construction. With one item or fewer, focus goes
                // to the categories.
                try {
                    // Check if there are more items in the current category
                    if (channels.size <= 1) {
                        // Focus on categories
                        categoriesFocusRequester.requestFocus()
                    } else {
                        // Otherwise focus the channel list
                        focusRequester.requestFocus()
                    }
                } catch (e: Throwable) {
                    // Focus request failures are ignored
                }
            }
        }
    }
}

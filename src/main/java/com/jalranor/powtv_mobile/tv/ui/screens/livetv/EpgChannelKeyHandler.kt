package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import androidx.compose.ui.input.key.KeyEvent
import com.jalranor.powtv_mobile.data.model.PlaylistItem

/**
 * Consumes D-pad up on the first and D-pad down on the last channel so focus stays in the list.
 */
internal class EpgChannelKeyHandler(
    private val index: Int,
    private val limitedChannels: List<PlaylistItem>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val native = event.nativeKeyEvent
        // Key-up events always pass through. Only key-down is checked.
        return if (native.action != android.view.KeyEvent.ACTION_DOWN) false
        else {
            // index must be this row's position in limitedChannels, or the edge checks would match
            // the wrong row.
            if (native.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP && index == 0) true
            else if (native.keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN && index == limitedChannels.size - 1) true
            else false
        }
    }
}

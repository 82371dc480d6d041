/*
 * Keeps D-pad focus inside the quality list by reading the focused row from indexFocus. It
 * consumes the key-down for up at the top, down at the bottom, and left or right anywhere; other
 * keys and releases pass on.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import com.jalranor.powtv_mobile.data.model.PlaylistItem

internal class LiveQualityKeyHandler(
    private val variants: List<PlaylistItem>,
    private val indexFocus: MutableState<Int>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val native = event.nativeKeyEvent
        if (native.action != android.view.KeyEvent.ACTION_DOWN) {
            return false
        }
        val j = indexFocus.value
        return when (native.keyCode) {
            // Using <= 0 also consumes up when indexFocus holds a negative value.
            android.view.KeyEvent.KEYCODE_DPAD_UP -> j <= 0
            // With an empty variants list, lastIndex is -1, so any j of -1 or more consumes down.
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> j >= variants.lastIndex
            android.view.KeyEvent.KEYCODE_DPAD_LEFT, android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> true
            else -> false
        }
    }
}

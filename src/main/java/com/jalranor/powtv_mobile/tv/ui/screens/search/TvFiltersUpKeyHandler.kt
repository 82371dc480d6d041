/*
 * Turns a D-pad up press into a focus move onto whatever filterFirstFocusRequester is attached to,
 * so the key event is consumed by this handler.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

internal class TvFiltersUpKeyHandler(
    private val scope: ColumnScope,
    private val filterFirstFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeKeyEvent = keyEvent.nativeKeyEvent
        // Only the key-down of D-pad up matches and returns true; the key-up of the same press and
        // every other key return false, so they keep propagating to other handlers.
        return if (
            nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN &&
            nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP
        ) {
            // A failed focus request is ignored; the key is consumed anyway.
            runCatching { filterFirstFocusRequester.requestFocus() }
            true
        } else {
            false
        }
    }
}

/*
 * Turns a D-pad up press into a focus move onto whatever searchFocusRequester is attached to, and
 * consumes that press.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

private class TvSearchUpKeyHandler(
    private val scope: LazyItemScope,
    private val searchFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeKeyEvent = keyEvent.nativeKeyEvent
        // Matching only ACTION_DOWN handles each press once; the key-up of that press and all
        // other keys return false and stay available to other handlers.
        return if (
            nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN &&
            nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP
        ) {
            // A failed focus request is ignored; the key is consumed anyway.
            runCatching { searchFocusRequester.requestFocus() }
            true
        } else {
            false
        }
    }
}

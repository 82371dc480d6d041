/*
 * Calls onDismiss and consumes the event when Back is pressed down; Back's key-up and every other
 * key return false and pass on.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import androidx.compose.ui.input.key.KeyEvent

internal class LiveQualityDismissKeyHandler(
    private val onDismiss: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val n = event.nativeKeyEvent
        return if (n.action == android.view.KeyEvent.ACTION_DOWN && n.keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            onDismiss()
            true
        } else {
            false
        }
    }
}

/*
 * Closes the EPG guide on Back: the key-down calls onDismiss and is consumed, while the key-up and
 * all other keys return false.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.KEYCODE_BACK
import androidx.compose.ui.input.key.KeyEvent

internal class EpgGuideDismissKeyHandler(
    private val onDismiss: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val n = event.nativeKeyEvent
        if (n.action != ACTION_DOWN) return false
        if (n.keyCode == KEYCODE_BACK) {
            onDismiss()
            return true
        }
        return false
    }
}

/*
 * Key filter that turns a Back key-down into one call to onDismiss and consumes it; every other
 * event, including Back key-up, passes on unconsumed.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.ui.input.key.KeyEvent

internal class DismissKeyHandler(
    private val onDismiss: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val e = event.nativeKeyEvent
        if (e.action == AndroidKeyEvent.ACTION_DOWN && e.keyCode == AndroidKeyEvent.KEYCODE_BACK) {
            onDismiss()
            return true
        }
        return false
    }
}

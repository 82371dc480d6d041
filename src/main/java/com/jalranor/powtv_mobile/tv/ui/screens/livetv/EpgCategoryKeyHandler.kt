/*
 * Consumes D-pad up on the first category and D-pad down on the last, so focus stays in the list;
 * other keys and all key releases return false.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import androidx.compose.ui.input.key.KeyEvent

internal class EpgCategoryKeyHandler(
    private val index: Int,
    private val uiCategories: List<String>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val native = event.nativeKeyEvent
        return if (native.action != android.view.KeyEvent.ACTION_DOWN) false
        else {
            // With a single category, index 0 is both first and last, so both up and down are
            // consumed.
            if (native.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP && index == 0) true
            else if (native.keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN && index == uiCategories.size - 1) true
            else false
        }
    }
}

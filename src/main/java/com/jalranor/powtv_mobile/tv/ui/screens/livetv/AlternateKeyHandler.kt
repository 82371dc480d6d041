/*
 * Key filter for the alternate list, used so that returning true consumes the event and focus does
 * not move out of the list.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

import com.jalranor.powtv_mobile.ui.viewmodel.ChannelAlternate

/**
 * Hindre at D-pad hoppar ut frå alternativ-lista: opp/ned står i lista (ikkje bytte kanal),
 * og venstre/høgre vert alltid fanga.
 */
internal class AlternateKeyHandler(
    private val alternates: List<ChannelAlternate>,
    private val indexFocus: MutableState<Int>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val e = event.nativeKeyEvent
        // Key-up events always pass through unconsumed.
        if (e.action != AndroidKeyEvent.ACTION_DOWN) return false
        return when (e.keyCode) {
            // Up is swallowed only at index 0 or below; with focus on 2 it passes and focus moves
            // to 1.
            AndroidKeyEvent.KEYCODE_DPAD_UP -> indexFocus.value <= 0
            AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                // Down is swallowed at the last index; with an empty list lastIndex is -1, so
                // every index of -1 or more swallows it.
                indexFocus.value >= alternates.lastIndex
            }
            AndroidKeyEvent.KEYCODE_DPAD_LEFT, AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> true
            else -> false
        }
    }
}

/*
 * Turns remote-control key presses into PIN pad edits. It acts only on key-down, then closes the
 * pad, appends a digit, moves a cursor over a 4-row by 3-column grid, or runs the action of the
 * cell under the cursor. The PIN, the error flag and the cursor all live in MutableState owned by
 * the caller and are read and written through the wiwPinPad* accessors, so the composing screen
 * sees each change.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.profile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

/**
 * Handler `onKeyEvent` — sur DOWN : BACK ferme, chiffre ajoute, flèches
 * naviguent la grille (cyclique), centre/Entrée exécute l'action sous le
 * curseur (del/ok/chiffre).
 * Toute touche est consommée.
 */
internal class WiwPinPadKeyListener(
    private val onCancel: () -> Unit,
    private val keypad: List<List<String>>,
    private val showError: MutableState<Boolean>,
    private val pin: MutableState<String>,
    private val kbRow: MutableState<Int>,
    private val kbCol: MutableState<Int>,
    private val onSubmit: (String) -> Boolean,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        // Only presses act. Any other action returns false, so that event is left unconsumed here.
        if (event.nativeKeyEvent.action != android.view.KeyEvent.ACTION_DOWN) {
            return false
        }
        when (event.nativeKeyEvent.keyCode) {
            android.view.KeyEvent.KEYCODE_BACK -> onCancel()
            in android.view.KeyEvent.KEYCODE_0..android.view.KeyEvent.KEYCODE_9 ->
                wiwPinPadAppend(
                    showError,
                    pin,
                    kbRow,
                    kbCol,
                    (event.nativeKeyEvent.keyCode - android.view.KeyEvent.KEYCODE_0).toString(),
                )
            // Adding 4 before subtracting 1 keeps the result non-negative, so row 0 becomes (0 +
            // 3) % 4 = 3 and wraps to the bottom row.
            android.view.KeyEvent.KEYCODE_DPAD_UP ->
                kbRow.setWiwPinPadRow((kbRow.wiwPinPadRow() + 4 - 1) % 4)
            android.view.KeyEvent.KEYCODE_DPAD_DOWN ->
                kbRow.setWiwPinPadRow((kbRow.wiwPinPadRow() + 1) % 4)
            // Cycle modulo 3 sur les colonnes du pavé.
            android.view.KeyEvent.KEYCODE_DPAD_LEFT ->
                kbCol.setWiwPinPadCol((kbCol.wiwPinPadCol() + 3 - 1) % 3)
            // Moving right from column 2 gives (2 + 1) % 3 = 0, which wraps back to the first
            // column.
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT ->
                kbCol.setWiwPinPadCol((kbCol.wiwPinPadCol() + 1) % 3)
            // The cell is looked up in keypad by the current row and column, so keypad needs 4
            // rows of at least 3 entries or this indexing throws.
            android.view.KeyEvent.KEYCODE_DPAD_CENTER,
            android.view.KeyEvent.KEYCODE_ENTER,
            -> when (val v = keypad[kbRow.wiwPinPadRow()][kbCol.wiwPinPadCol()]) {
                "del" -> {
                    // dropLast on an empty PIN yields an empty string, so deleting with nothing
                    // typed changes nothing. It still clears the error flag.
                    pin.setWiwPinPadText(pin.wiwPinPadText().dropLast(1))
                    showError.setWiwPinPadShowError(false)
                }
                "ok" -> wiwPinPadSubmit(onSubmit, pin, showError)
                else -> wiwPinPadAppend(showError, pin, kbRow, kbCol, v)
            }
        }
        // Every down press is reported as consumed, including keys that match no branch above.
        return true
    }
}

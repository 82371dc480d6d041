/*
 * Drives a vertical list of playlist rows from remote key-downs, with one extra button row at
 * position indexBouton. The cursor cycles over indexBouton + 1 positions. Center/Enter either
 * toggles a playlist's id in cochees or, on the button row, hands the checked ids to onValider.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.KeyEvent

import com.jalranor.powtv_mobile.data.model.Profile

/**
 * Handler `onKeyEvent` — sur DOWN : BACK ferme, flèches naviguent (cyclique),
 * centre/Entrée bascule la coche (ligne playlist) ou valide (ligne bouton,
 * avec garde cochees non vide). Toute touche est consommée.
 */
@Suppress("LongParameterList")
internal class WiwPlaylistPickerKeyListener(
    private val onCancel: () -> Unit,
    private val indexBouton: Int,
    private val cochees: SnapshotStateList<String>,
    private val onValider: (List<String>) -> Unit,
    private val playlists: List<Profile>,
    private val curseur: MutableState<Int>,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.nativeKeyEvent.action != android.view.KeyEvent.ACTION_DOWN) { return false }
        when (event.nativeKeyEvent.keyCode) {
            android.view.KeyEvent.KEYCODE_BACK -> onCancel()
            // Adding indexBouton and then taking modulo indexBouton + 1 steps back by one without
            // going negative. With indexBouton 3, cursor 0 becomes 3, the button row.
            android.view.KeyEvent.KEYCODE_DPAD_UP ->
                curseur.setWiwPlaylistPickerCursor((curseur.wiwPlaylistPickerCursor() + indexBouton) % (indexBouton + 1))
            android.view.KeyEvent.KEYCODE_DPAD_DOWN ->
                curseur.setWiwPlaylistPickerCursor((curseur.wiwPlaylistPickerCursor() + 1) % (indexBouton + 1))
            android.view.KeyEvent.KEYCODE_DPAD_CENTER,
            android.view.KeyEvent.KEYCODE_ENTER,
            -> if (curseur.wiwPlaylistPickerCursor() == indexBouton) {
                // Validation is ignored while nothing is checked. toList passes a separate list
                // rather than the live state list.
                if (cochees.isNotEmpty()) { onValider(cochees.toList()) }
            } else {
                // getOrNull makes a cursor beyond the end of playlists a no-op instead of
                // throwing.
                playlists.getOrNull(curseur.wiwPlaylistPickerCursor())?.let { cochees.wiwPlaylistPickerToggle(it.id) }
            }
        }
        return true
    }
}

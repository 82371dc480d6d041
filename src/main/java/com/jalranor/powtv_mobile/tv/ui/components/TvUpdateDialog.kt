/*
 * Shows a modal update prompt built for TV remotes, driven entirely by three flags and two
 * callbacks passed in by the caller. The isDownloading flag swaps the button row for an
 * indeterminate progress bar and restarts the initial-focus effect, and isMandatory hides the
 * later button and blocks every dismissal path. One scroll state is shared by the release-notes
 * box and a key handler on the column, so D-pad up and down scroll the notes before focus can
 * move. The update button reports its focus into local state, which ends the focus retry loop.
 */
package com.jalranor.powtv_mobile.tv.ui.components

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.tv.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Dialog de mise à jour optimisé pour Android TV (télécommande D-PAD).
 *
 * Contrairement au prompt mobile, ce dialog :
 * - Donne le focus initial au bouton "Mettre à jour"
 * - N'autorise la fermeture (retour ou clic extérieur) que si la mise à jour
 *   est optionnelle et qu'aucun téléchargement n'est en cours
 */
@Composable
fun TvUpdateDialog(
    releaseNotes: String?,
    isMandatory: Boolean,
    isDownloading: Boolean,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit
) {
    // Attached only to the update button, so it has a target only while that button is composed,
    // which means only when not downloading.
    val focusMiseAJour = remember { FocusRequester() }
    // Written by the button's onFocusChanged and read by the retry loop; remember keeps it across
    // recompositions.
    var boutonAFocus by remember { mutableStateOf(false) }

    // Donner le focus au bouton dès l'apparition (pas pendant le téléchargement)
    // Réessaie jusqu'à 20 fois, toutes les 100 ms, tant que le bouton n'a pas le focus.
    LaunchedEffect(isDownloading) {
        // While downloading, the button is absent and there is nothing to focus; since
        // isDownloading is the effect key, the loop starts again when it turns false.
        if (isDownloading) return@LaunchedEffect
        repeat(20) {
            if (boutonAFocus) return@LaunchedEffect
            // Any failure, such as the requester not yet being attached on the first frame, is
            // swallowed so the next attempt runs after the delay.
            try { focusMiseAJour.requestFocus() } catch (_: Throwable) {}
            delay(100)
        }
    }

    // Shared between the notes box's verticalScroll and the column's key handler, so both see the
    // same position and limits.
    val defilementNotes = rememberScrollState()
    // Scope tied to this composition, needed because animateScrollBy is a suspend function while
    // the key callback is not.
    val portee = rememberCoroutineScope()

    // Fermeture possible seulement si la mise à jour est optionnelle et hors téléchargement
    Dialog(
        onDismissRequest = { if (!isMandatory && !isDownloading) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !isMandatory && !isDownloading,
            dismissOnClickOutside = !isMandatory && !isDownloading,
            usePlatformDefaultWidth = false
        )
    ) {
        // The fixed 480 dp width takes effect only because usePlatformDefaultWidth is false above.
        Box(
            modifier = Modifier
                .width(480.dp)
                .background(Color(0xFF1E1E1E), RoundedCornerShape(16.dp))
                .padding(32.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .onPreviewKeyEvent { keyEvent ->
                        // Les flèches haut/bas scrollent les notes de version
                        if (keyEvent.nativeKeyEvent.action != KeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
                        // Each press moves the notes 120 pixels, with positive values scrolling
                        // toward the end.
                        val delta = when (keyEvent.nativeKeyEvent.keyCode) {
                            KeyEvent.KEYCODE_DPAD_DOWN ->  120f
                            KeyEvent.KEYCODE_DPAD_UP   -> -120f
                            else -> return@onPreviewKeyEvent false
                        }
                        // Example: with the notes at the bottom, DPAD_DOWN gives delta 120 and
                        // canScrollForward is false, so the handler returns false and the key
                        // falls through to normal focus movement toward the buttons.
                        val peutDefiler = if (delta > 0) defilementNotes.canScrollForward else defilementNotes.canScrollBackward
                        if (peutDefiler) {
                            portee.launch { defilementNotes.animateScrollBy(delta) }
                        }
                        // Returning true consumes the key so focus stays put while the notes can
                        // still scroll; with no notes shown, both canScroll flags stay false and
                        // every arrow passes through.
                        peutDefiler
                    }
            ) {
                Text(
                    text = stringResource(R.string.new_update),
                    style = MaterialTheme.typography.headlineMedium,
                    color = Color.White
                )

                Spacer(Modifier.height(16.dp))

                Text(
                    text = stringResource(
                        if (isMandatory) R.string.update_dialog_mandatory
                        else R.string.update_dialog_optional
                    ),
                    style = MaterialTheme.typography.bodyLarge,
                    color = Color.White.copy(alpha = 0.8f)
                )

                // The whole section, including its heading, is skipped for null, empty or
                // whitespace-only notes.
                if (!releaseNotes.isNullOrBlank()) {
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = stringResource(R.string.whats_new),
                        style = MaterialTheme.typography.titleMedium,
                        color = Color.White
                    )
                    // Caps the visible notes at 160 dp; longer text becomes scrollable through
                    // defilementNotes.
                    Box(
                        modifier = Modifier
                            .heightIn(max = 160.dp)
                            .verticalScroll(defilementNotes)
                    ) {
                        Text(
                            text = releaseNotes,
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color.White.copy(alpha = 0.7f)
                        )
                    }
                }

                // No buttons exist during a download, so the user can only wait until the caller
                // clears the flag.
                if (isDownloading) {
                    Spacer(Modifier.height(24.dp))
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.primary
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.downloading_progress),
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.White.copy(alpha = 0.6f)
                    )
                } else {
                    Spacer(Modifier.height(32.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        // A mandatory update offers only the update button, matching the blocked
                        // dismissal above.
                        if (!isMandatory) {
                            Button(onClick = onDismiss) {
                                Text(stringResource(R.string.later))
                            }
                            Spacer(Modifier.width(16.dp))
                        }
                        // Under Arrangement.End this button sits rightmost, and it carries the
                        // requester used by the focus effect.
                        Button(
                            onClick = onUpdate,
                            modifier = Modifier
                                .focusRequester(focusMiseAJour)
                                .onFocusChanged { boutonAFocus = it.isFocused }
                        ) {
                            Text(stringResource(R.string.update_now))
                        }
                    }
                }
            }
        }
    }
}

/*
 * Shows a recordings entry in the TV settings list and the two dialogs behind it. The row reads
 * the view model's recordings flow as state, and a click refreshes the list and opens the list
 * dialog. The list content receives the recordingToDelete holder, and any non-null value in it
 * opens the action dialog. That dialog sits outside the list dialog, so the two flags are
 * independent. Playback goes through the onPlayFile callback supplied by the caller.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.jalranor.powtv_mobile.data.recording.RecordingRepository
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.SettingsViewModel

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Option Enregistrements dans les paramètres TV.
 * Ouvre une fenêtre contextuelle contenant la liste des enregistrements.
 */
class RecordingsSettingsItem(
    private val viewModel: SettingsViewModel,
    private val onPlayFile: (String) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        // Collected as State so the title count and subtitle recompose each time the view model
        // publishes a new list.
        val recordingsState = viewModel.recordings.collectAsState()
        // Both flags are held with remember, so they live only while this item stays in
        // composition and start closed or null again after it leaves.
        val showRecordingsDialog = remember { mutableStateOf(false) }
        val recordingToDelete = remember { mutableStateOf<RecordingRepository.RecordingFile?>(null) }
        
        // Keyed on Unit, so the refresh runs once when the item first enters composition, not on
        // every recomposition. The click handler refreshes again so the dialog opens on current
        // data.
        LaunchedEffect(Unit) {
            viewModel.refreshRecordings()
        }

        // Remembered so the formatter is built once, using the device locale at that moment. It
        // produces text like 05/03 14:30.
        val dateFormat = remember { SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()) }

        // With three recordings the title gets the suffix " (3)". An empty list adds nothing, and
        // the subtitle falls back to the no-recordings string instead of the first entry's
        // displayName.
        SettingsActionItem(
            title = stringResource(R.string.my_recordings) + 
                if (recordingsState.value.isNotEmpty()) " (${recordingsState.value.size})" else "",
            subtitle = recordingsState.value.firstOrNull()?.displayName 
                ?: stringResource(R.string.no_recordings),
            icon = Icons.Default.VideoLibrary,
            onClick = { 
                viewModel.refreshRecordings()
                showRecordingsDialog.value = true 
            }
        )

        if (showRecordingsDialog.value) {
            // Setting usePlatformDefaultWidth to false lets the content choose its own width.
            // Dismissing clears only the list flag and leaves any selected recording as it is.
            Dialog(
                onDismissRequest = { showRecordingsDialog.value = false },
                properties = DialogProperties(usePlatformDefaultWidth = false)
            ) {
                // It receives the MutableState holders rather than their values, so writes made
                // inside it drive both dialogs declared here.
                RecordingsDialogContent(
                    recordingsState = recordingsState,
                    dateFormat = dateFormat,
                    recordingToDelete = recordingToDelete,
                    showRecordingsDialog = showRecordingsDialog
                )
            }
        }

        // Fenêtre d'actions sur l'enregistrement sélectionné
        recordingToDelete.value?.let { file ->
            AlertDialog(
                onDismissRequest = { recordingToDelete.value = null },
                title = { RecordingTitle(file = file) },
                text = {
                    RecordingText(
                        onPlayFile = onPlayFile,
                        file = file,
                        viewModel = viewModel,
                        recordingToDelete = recordingToDelete,
                        showRecordingsDialog = showRecordingsDialog
                    )
                },
                dismissButton = { RecordingDismissButton(recordingToDelete = recordingToDelete) },
                confirmButton = { },
                containerColor = Color(0xFF1A1A1A)
            )
        }
    }
}

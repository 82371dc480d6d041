/*
 * Builds the parts of the recordings dialog, which share two MutableState values owned by the
 * caller. showRecordingsDialog controls the list, and recordingToDelete holds the recording whose
 * actions are being shown. Clicking a row only stores the file in recordingToDelete.
 * RecordingTitle and RecordingText then show that file with play and delete buttons, and
 * RecordingDismissButton clears it. Playing clears the selection and closes the list before
 * passing the file path on, while deleting calls the view model and clears only the selection.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.data.recording.RecordingRepository
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.components.TvDialogButton
import com.jalranor.powtv_mobile.ui.viewmodel.SettingsViewModel
import java.text.SimpleDateFormat
import java.util.Date

/** Liste des enregistrements ; un clic ouvre les actions de l'enregistrement choisi. */
@Composable
fun RecordingsDialogContent(
    recordingsState: State<List<RecordingRepository.RecordingFile>>,
    dateFormat: SimpleDateFormat,
    recordingToDelete: MutableState<RecordingRepository.RecordingFile?>,
    showRecordingsDialog: MutableState<Boolean>,
) {
    Column(
        Modifier.width(640.dp).background(Color(0xFF1A1A1A), RoundedCornerShape(16.dp)).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.my_recordings), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // The notice and the list both read recordingsState, so the notice appears whenever the
        // current list is empty. In that case the LazyColumn below is still composed but has no
        // items.
        if (recordingsState.value.isEmpty()) Text(stringResource(R.string.no_recordings), color = Color.White.copy(alpha = 0.7f))
        // The height cap makes a long list scroll inside the dialog, so the close button below it
        // stays in the column.
        LazyColumn(Modifier.heightIn(max = 400.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by file path so they keep their identity when the list changes. Lazy
            // list keys must be unique, so two recordings with the same path cannot be listed
            // together.
            items(recordingsState.value, key = { it.path }) { file ->
                SettingsActionItem(
                    title = file.displayName,
                    subtitle = dateFormat.format(Date(file.date)) + " · " + formatBytes(file.size),
                    icon = Icons.Default.VideoFile,
                    onClick = { recordingToDelete.value = file },
                )
            }
        }
        TvDialogButton(stringResource(R.string.close)) { showRecordingsDialog.value = false }
    }
}

@Composable
fun RecordingTitle(file: RecordingRepository.RecordingFile) {
    Text(file.displayName, color = Color.White, fontWeight = FontWeight.Bold)
}

/** Actions sur un enregistrement : le lire (la liste se ferme) ou le supprimer. */
@Composable
fun RecordingText(
    onPlayFile: (String) -> Unit,
    file: RecordingRepository.RecordingFile,
    viewModel: SettingsViewModel,
    recordingToDelete: MutableState<RecordingRepository.RecordingFile?>,
    showRecordingsDialog: MutableState<Boolean>,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        TvDialogButton(stringResource(R.string.play)) {
            // Both the selection and the list are dismissed before onPlayFile receives the path.
            recordingToDelete.value = null
            showRecordingsDialog.value = false
            onPlayFile(file.path)
        }
        TvDialogButton(stringResource(R.string.delete)) {
            // The list stays open after a delete, so the user goes back from the actions to the
            // recordings list.
            viewModel.deleteRecording(file)
            recordingToDelete.value = null
        }
    }
}

@Composable
fun RecordingDismissButton(recordingToDelete: MutableState<RecordingRepository.RecordingFile?>) {
    TvDialogButton(stringResource(R.string.cancel)) { recordingToDelete.value = null }
}

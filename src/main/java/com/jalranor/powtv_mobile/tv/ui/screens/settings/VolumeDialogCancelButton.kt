/*
 * Shows the volume picker dialog's cancel button, which closes the dialog by setting the
 * caller-owned showVolumePicker flag to false.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.components.TvDialogButton

/** Cancel button for the volume picker dialog. */
@Composable
private fun volumeDialogCancelButton(showVolumePicker: MutableState<Boolean>) {
    val cancelLabel = stringResource(R.string.cancel)
    // The lambda is remembered without keys, so it keeps the state holder from the first
    // composition.
    TvDialogButton(
        text = cancelLabel,
        onClick = remember { { showVolumePicker.value = false } },
    )
}

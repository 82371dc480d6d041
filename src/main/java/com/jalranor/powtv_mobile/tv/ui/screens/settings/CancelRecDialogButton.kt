/*
 * Cancel button for a dialog whose visibility lives in a boolean state owned by the caller.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.components.TvDialogButton

@Composable
internal fun CancelRecDialogButton(showRecDialogState: MutableState<Boolean>) {
    val label = stringResource(R.string.cancel)
    // Clicking only writes false into the shared state; nothing else is reset.
    TvDialogButton(label, { showRecDialogState.value = false })
}

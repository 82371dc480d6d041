/*
 * Builds the OpenSubtitles settings row from the current user state, and the subtitle shows
 * whether a user name is set. A click either marks this service for disconnection through the
 * shared disconnectTarget, or clears the view model's login error and raises showOsLogin. The
 * caller owns both MutableState holders and reacts to their changes.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.SettingsViewModel

/** OpenSubtitles connection item. */
@Composable
internal fun openSubtitlesItemContent(
    osUser: State<String?>,
    viewModel: SettingsViewModel,
    disconnectTarget: MutableState<String?>,
    showOsLogin: MutableState<Boolean>,
) {
    val title = stringResource(R.string.opensubtitles)
    // A non-null name is passed as the format argument of connected_as, and a null value falls
    // back to not_connected.
    val subtitle = osUser.value?.let { stringResource(R.string.connected_as, it) }
        ?: stringResource(R.string.not_connected)
    SettingsActionItem(
        title = title,
        subtitle = subtitle,
        icon = Icons.Default.Subtitles,
        enabled = osUser.value != null,
        onClick = remember(osUser, viewModel) {
            {
                // The value is read when the click happens, not during composition, so the
                // remembered lambda always sees the latest user.
                if (osUser.value != null) {
                    disconnectTarget.value = "opensubtitles"
                } else {
                    viewModel.clearOsError()
                    showOsLogin.value = true
                }
            }
        },
    )
}

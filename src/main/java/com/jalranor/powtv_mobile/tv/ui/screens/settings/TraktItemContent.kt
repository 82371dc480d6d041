/*
 * Builds the Trakt settings row. Its subtitle shows the connected user or a not-connected text,
 * and it carries the focus requester stored for the connections section so that section can move
 * focus here first. A click either sets disconnectTarget to trakt or starts the Trakt connect flow
 * in the view model and then raises showTraktDialog. The two MutableState holders are owned by the
 * caller.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.SettingsViewModel

/** Trakt connection item; first focus target of the connections section. */
@Composable
internal fun traktItemContent(
    traktUser: State<String?>,
    viewModel: SettingsViewModel,
    contentFirstFocus: Map<String, FocusRequester>,
    strConnections: String,
    disconnectTarget: MutableState<String?>,
    showTraktDialog: MutableState<Boolean>,
) {
    val title = stringResource(R.string.trakt)
    val subtitle = traktUser.value?.let { stringResource(R.string.connected_as, it) }
        ?: stringResource(R.string.not_connected)
    // getValue throws NoSuchElementException when contentFirstFocus has no entry for
    // strConnections, so the caller must register one before this row is composed.
    SettingsActionItem(
        title = title,
        subtitle = subtitle,
        icon = Icons.Default.Link,
        enabled = traktUser.value != null,
        modifier = Modifier.focusRequester(contentFirstFocus.getValue(strConnections)),
        onClick = remember(traktUser, viewModel) {
            {
                // The user state is read at click time, so a login that finishes after composition
                // still sends the next click to the disconnect branch.
                if (traktUser.value != null) {
                    disconnectTarget.value = "trakt"
                } else {
                    viewModel.startTraktConnect()
                    showTraktDialog.value = true
                }
            }
        },
    )
}

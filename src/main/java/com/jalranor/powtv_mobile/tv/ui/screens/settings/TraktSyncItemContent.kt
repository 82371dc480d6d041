/*
 * Shows the Trakt sync row as a switch bound to traktScrobble, with an on or off subtitle. Each
 * click asks the view model to store the inverse of the value read at click time.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.SettingsViewModel

/** Trakt sync toggle item. */
@Composable
internal fun traktSyncItemContent(
    viewModel: SettingsViewModel,
    traktScrobble: State<Boolean>,
) {
    val title = stringResource(R.string.trakt_sync)
    // A true value selects trakt_sync_on and a false value selects trakt_sync_off.
    val subtitle = stringResource(
        if (traktScrobble.value) R.string.trakt_sync_on else R.string.trakt_sync_off
    )
    SettingsActionItem(
        title = title,
        subtitle = subtitle,
        icon = Icons.Default.Sync,
        type = TypeReglage.INTERRUPTEUR,
        switchValue = traktScrobble.value,
        onClick = remember(viewModel, traktScrobble) {
            { viewModel.setTraktScrobble(!traktScrobble.value) }
        },
    )
}

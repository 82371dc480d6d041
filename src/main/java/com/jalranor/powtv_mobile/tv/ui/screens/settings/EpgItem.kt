/*
 * Renders the EPG status row of the settings list. The subtitle gives the program count, the
 * number of channels with guide data and the last update time from the observed EpgStatus. It
 * shows an empty-guide message when the status is null or has zero programs. Clicking asks the
 * view model to refresh the EPG, and a help text is passed as the description.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.jalranor.powtv_mobile.data.epg.EpgRepository
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.SettingsViewModel
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class EpgItem(
    private val viewModel: SettingsViewModel,
    private val epgStatus: State<EpgRepository.EpgStatus?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val status = epgStatus.value
        // remember keeps one formatter across recompositions. It uses the default locale that
        // applies on first composition.
        val dateFormat = remember { SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()) }
        SettingsActionItem(
            title = stringResource(com.jalranor.powtv_mobile.core.R.string.epg_status),
            subtitle = if (status == null || status.programs == 0) {
                stringResource(com.jalranor.powtv_mobile.core.R.string.epg_status_empty)
            } else {
                // Locale-aware integer formatting adds grouping, so 12345 programs shows as
                // "12,345" in an English locale. updatedAt is passed to Date as epoch
                // milliseconds, and a dash is shown when it is null.
                val count = NumberFormat.getIntegerInstance()
                stringResource(
                    R.string.settings_epg_desc,
                    count.format(status.programs),
                    count.format(status.channelsWithEpg),
                    status.updatedAt?.let { dateFormat.format(Date(it)) } ?: "—",
                )
            },
            icon = Icons.Default.DateRange,
            onClick = viewModel::refreshEpg,
            description = stringResource(R.string.settings_epg_help),
        )
    }
}

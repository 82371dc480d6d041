/*
 * Draws one switch-style settings row in a lazy list from a Boolean State the caller owns, and
 * tapping it asks SettingsViewModel.toggleGuideTab for the opposite of the current value.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ViewTimeline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.jalranor.powtv_mobile.core.R
import com.jalranor.powtv_mobile.ui.viewmodel.SettingsViewModel

class GuideTabSettingItem(
    private val viewModel: SettingsViewModel,
    private val guideTabEnabled: State<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading the value here subscribes this row, so each change to the state recomposes the
        // subtitle and the switch.
        val isEnabled = guideTabEnabled.value

        // La traduction est préparée au sein du scope Composable
        val title = stringResource(R.string.guide_tab_setting)
        val subtitle = stringResource(
            if (isEnabled) R.string.guide_tab_setting_desc else R.string.disabled
        )

        // The click lambda is remembered per viewModel and State pair so recompositions reuse it,
        // and for example a current true becomes toggleGuideTab(false).
        SettingsActionItem(
            title = title,
            subtitle = subtitle,
            icon = Icons.Default.ViewTimeline,
            // Le callback lit l'état au moment du clic
            onClick = remember(viewModel, guideTabEnabled) {
                { viewModel.toggleGuideTab(!guideTabEnabled.value) }
            },
            type = TypeReglage.INTERRUPTEUR,
            switchValue = isEnabled
        )
    }
}

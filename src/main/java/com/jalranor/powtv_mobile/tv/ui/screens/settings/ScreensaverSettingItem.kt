/*
 * Draws one switch-style settings row in a lazy list from a Boolean State the caller owns, and
 * tapping it calls setEcranVeilleActif on SettingsViewModel with the opposite of the current
 * value.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.jalranor.powtv_mobile.core.R
import com.jalranor.powtv_mobile.ui.viewmodel.SettingsViewModel

class ScreensaverSettingItem(
    private val viewModel: SettingsViewModel,
    private val screensaverActive: State<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading the value subscribes this row, so a state change redraws both the subtitle and
        // the switch.
        val isEnabled = screensaverActive.value

        // La traduction est gérée via un Composable contextuel et un ressource ID
        val title = stringResource(R.string.screensaver_setting)
        val subtitle = stringResource(
            if (isEnabled) R.string.screensaver_setting_desc else R.string.disabled
        )

        // The remembered lambda rereads the State at click time instead of using isEnabled, so it
        // sends the negation of whatever value is current then.
        SettingsActionItem(
            title = title,
            subtitle = subtitle,
            icon = Icons.Default.Wallpaper,
            onClick = remember(viewModel, screensaverActive) {
                { viewModel.setEcranVeilleActif(!screensaverActive.value) }
            },
            type = TypeReglage.INTERRUPTEUR,
            switchValue = isEnabled
        )
    }
}

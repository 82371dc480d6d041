/*
 * Renders the launch page row of the TV settings list. It reads the stored page key from
 * defaultLaunchPage to pick a subtitle label. A click only records which choice is open in the
 * shared choixOuvert state and does not change the stored value.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import com.jalranor.powtv_mobile.tv.R

/**
 * Option Page de démarrage dans les paramètres TV.
 */
class LaunchPageSettingsItem(
        private val defaultLaunchPage: State<String>,
        private val choixOuvert: MutableState<Choix?>
) {
    /**
     * Declared as a LazyItemScope extension, so it can only be called from inside a lazy list
     * item. It recomposes whenever defaultLaunchPage changes.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Keys outside the four listed fall back to the home label, so a stored "favorites" shows
        // the same subtitle as "home".
        SettingsActionItem(
                title = stringResource(R.string.launch_page),
                subtitle =
                        when (defaultLaunchPage.value) {
                            "home" -> stringResource(R.string.home_title)
                            "livetv" -> stringResource(R.string.live_tv)
                            "movies" -> stringResource(R.string.movies_title)
                            "series" -> stringResource(R.string.series_title)
                            else -> stringResource(R.string.home_title)
                        },
                icon = Icons.Default.Home,
                onClick = { choixOuvert.value = Choix.PAGE_DEMARRAGE },
                type = TypeReglage.CHOIX,
                description = stringResource(R.string.help_launch_page)
        )
    }
}

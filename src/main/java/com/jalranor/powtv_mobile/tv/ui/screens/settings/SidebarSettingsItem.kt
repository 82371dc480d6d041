/*
 * Renders the sidebar row of the TV settings list as a switch. Its subtitle and switch position
 * both come from the passed sidebarExpand state, and a click asks the view model to store the
 * opposite value.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.SettingsViewModel

/**
 * Option Barre latérale dans les paramètres TV.
 */
class SidebarSettingsItem(
        private val viewModel: SettingsViewModel,
        private val sidebarExpand: State<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // The new value is computed from sidebarExpand at click time, so true sends false. The
        // switch only moves once that state reflects the view model's update.
        SettingsActionItem(
                title = stringResource(R.string.sidebar_action),
                subtitle =
                        if (sidebarExpand.value) stringResource(R.string.sidebar_action_expand)
                        else stringResource(R.string.sidebar_action_collapsed),
                icon = Icons.Default.Menu,
                onClick = { viewModel.setSidebarExpand(!sidebarExpand.value) },
                type = TypeReglage.INTERRUPTEUR,
                switchValue = sidebarExpand.value
        )
    }
}

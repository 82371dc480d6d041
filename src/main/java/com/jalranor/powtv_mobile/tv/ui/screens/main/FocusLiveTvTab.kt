/*
 * Opens the TV drawer and yields once so it can update. It then asks the Live TV tab's requester
 * for focus and ignores any exception.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.main

import androidx.compose.ui.focus.FocusRequester
import androidx.tv.material3.DrawerState
import androidx.tv.material3.DrawerValue
import kotlinx.coroutines.yield

internal suspend fun focusLiveTvTab(drawerState: DrawerState, tabFocusRequesters: Map<TvTab, FocusRequester>) {
    drawerState.setValue(DrawerValue.Open)
    yield()
    runCatching {
        tabFocusRequesters[TvTab.LiveTv]?.requestFocus()
    }
}

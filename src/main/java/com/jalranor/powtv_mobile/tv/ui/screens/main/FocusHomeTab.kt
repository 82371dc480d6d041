/*
 * Selects the Home tab, opens the TV drawer and yields once so the change can take effect. It then
 * focuses the Home tab item and moves focus one step right. Each focus call sits in runCatching,
 * so a requester that is not yet attached does not throw out of the coroutine.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.main

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.tv.material3.DrawerState
import androidx.tv.material3.DrawerValue
import kotlinx.coroutines.yield

internal suspend fun focusHomeTab(
    drawerState: DrawerState,
    selectedTab: MutableState<TvTab>,
    tabFocusRequesters: Map<TvTab, FocusRequester>,
    focusManager: FocusManager,
) {
    selectedTab.value = TvTab.Home
    drawerState.setValue(DrawerValue.Open)
    yield()
    runCatching { tabFocusRequesters[TvTab.Home]?.requestFocus() }
    runCatching { focusManager.moveFocus(FocusDirection.Right) }
}

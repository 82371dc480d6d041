/*
 * Opens the TV navigation drawer and then asks the Settings tab's focus requester to take focus,
 * as a suspend function object that callers invoke with a coroutine scope.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.main

import androidx.compose.ui.focus.FocusRequester
import androidx.tv.material3.DrawerState
import androidx.tv.material3.DrawerValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.yield

internal class TvMainScreenDrawerFocusEffect(
    private val drawerState: DrawerState,
    private val tabFocusRequesters: Map<TvTab, FocusRequester>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.setValue(DrawerValue.Open)
        // Suspends once so the drawer's open state is applied before focus is requested.
        yield()
        // A failed focus request on the Settings tab is ignored.
        try {
            tabFocusRequesters[TvTab.Settings]?.requestFocus()
        } catch (e: Throwable) {
        }
    }
}

/*
 * Wires the TV who-is-watching screen like TvWhoIsWatchingComposable, except that both exits clear
 * the stack down to id 0 rather than only up to the WhoIsWatching route, so no earlier entry
 * survives either exit.
 */
package com.jalranor.powtv_mobile.tv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jalranor.powtv_mobile.tv.ui.screens.profile.TvWhoIsWatchingScreen
import com.jalranor.powtv_mobile.ui.navigation.Screen

internal class TvWhoIsWatchingRootComposable(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val toMain = remember(navController) {
            {
                navController.navigate(Screen.Main.route) {
                    popUpTo(0) { inclusive = true }
                }
            }
        }
        val toLogin = remember(navController) {
            {
                navController.navigate(Screen.Login.route) {
                    // Sign-out also pops everything, so back from Login cannot reach a screen of
                    // the signed-out session.
                    popUpTo(0) { inclusive = true }
                }
            }
        }
        TvWhoIsWatchingScreen(onNavigateToHome = toMain, onSignOut = toLogin, false)
    }
}

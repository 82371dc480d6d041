/*
 * Hosts the TV who-is-watching screen and maps its home and sign-out events to navigation that
 * removes this destination while keeping any entries below it.
 */
package com.jalranor.powtv_mobile.tv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jalranor.powtv_mobile.tv.ui.screens.profile.TvWhoIsWatchingScreen
import com.jalranor.powtv_mobile.ui.navigation.Screen

internal class TvWhoIsWatchingComposable(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Both lambdas are remembered per navController, so the screen gets the same instances
        // across recompositions.
        val toMain = remember(navController) {
            {
                navController.navigate(Screen.Main.route) {
                    // The inclusive pop drops WhoIsWatching and everything above it, so back from
                    // Main skips it.
                    popUpTo(Screen.WhoIsWatching.route) { inclusive = true }
                }
            }
        }
        val toLogin = remember(navController) {
            {
                navController.navigate(Screen.Login.route) {
                    popUpTo(Screen.WhoIsWatching.route) { inclusive = true }
                }
            }
        }
        TvWhoIsWatchingScreen(onNavigateToHome = toMain, onSignOut = toLogin, false)
    }
}

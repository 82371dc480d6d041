/*
 * Shows TvExpiredLicenseScreen for the expired-license destination and moves to Splash when the
 * screen calls onStart. An instance is a composable function of the scope and back-stack entry,
 * usable directly as the destination's content.
 */
package com.jalranor.powtv_mobile.tv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalranor.powtv_mobile.tv.ui.screens.license.TvExpiredLicenseScreen
import com.jalranor.powtv_mobile.ui.navigation.Screen

// Expired (licence expirée) → Splash
internal class ExpiredRouteContent(private val navController: NavHostController) :
        @Composable
        (
                AnimatedContentScope,
                NavBackStackEntry,
        ) -> Unit {
    @Composable
    override fun invoke(
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry,
    ) {
        // Keyed on navController, so the same lambda survives recomposition.
        val onStart =
                remember(navController) {
                    {
                        navController.navigate(Screen.Splash.route) {
                            // Inclusive pop takes Expired off the stack before Splash is pushed,
                            // so back skips the expired screen.
                            popUpTo(Screen.Expired.route) { inclusive = true }
                        }
                    }
                }
        TvExpiredLicenseScreen(onStart = onStart)
    }
}

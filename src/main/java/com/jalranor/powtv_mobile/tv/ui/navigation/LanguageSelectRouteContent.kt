/*
 * Shows TvLanguageScreen and, when the screen calls onStart, moves on to Splash with
 * LanguageSelect removed from the stack. The class is a composable function of the scope and
 * back-stack entry, so it fits as the destination's content.
 */
package com.jalranor.powtv_mobile.tv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalranor.powtv_mobile.tv.ui.screens.language.TvLanguageScreen
import com.jalranor.powtv_mobile.ui.navigation.Screen

// LanguageSelect → Splash, en retirant LanguageSelect du backstack
internal class LanguageSelectRouteContent(private val navController: NavHostController) :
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
        // Remembered per navController so the screen gets a stable callback across recompositions.
        val onStart =
                remember(navController) {
                    {
                        navController.navigate(Screen.Splash.route) {
                            // Inclusive pop removes LanguageSelect too, so back from Splash does
                            // not return to it.
                            popUpTo(Screen.LanguageSelect.route) { inclusive = true }
                        }
                    }
                }
        TvLanguageScreen(onStart = onStart)
    }
}

/*
 * Binds the TV profile selection screen into navigation by turning its three callbacks into
 * NavHostController calls, so the screen only reports events and this class decides where each one
 * leads.
 */
package com.jalranor.powtv_mobile.tv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.tv.ui.screens.profile.TvProfileSelectionScreen
import com.jalranor.powtv_mobile.ui.navigation.Screen

internal class TvProfileSelectionComposable(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Pops the stack down to id 0 inclusively before showing Main, so back from Main does not
        // return to profile selection.
        val toMain = remember(navController) { { navController.navigate(Screen.Main.route) { popUpTo(0) { inclusive = true } } } }
        // Pushes Login on top without popping, which leaves this screen beneath it.
        val toLogin = remember(navController) { { navController.navigate(Screen.Login.route) } }
        val onProfileSelected = remember(navController) {
            { profile: Profile ->
                navController.navigate(Screen.ProfileEditInfo.createRoute(profile.id))
            }
        }
        TvProfileSelectionScreen(
            onNavigateToHome = toMain,
            onNavigateToLogin = toLogin,
            onProfileSelected = onProfileSelected,
        )
    }
}

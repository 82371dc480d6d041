/*
 * Shows the TV profile edit screen for the id read from the back-stack entry, and pops the back
 * stack when that screen asks to go back.
 */
package com.jalranor.powtv_mobile.tv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalranor.powtv_mobile.tv.ui.screens.settings.TvProfileEditScreen

internal class TvProfileEditInfoDestination(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        // A missing arguments bundle or id argument gives an empty string rather than null.
        val profileId = it.arguments?.getString("id").orEmpty()
        TvProfileEditScreen(
            profileId = profileId,
            onBack = { navController.popBackStack() },
        )
    }
}

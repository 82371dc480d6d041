/*
 * Shows TvLoginScreen, and after a successful login sends the user to Main if a Main entry is
 * still on the back stack, otherwise to WhoIsWatching. The check and the navigation run together
 * inside one remembered callback, so the stack is inspected at the moment of login, not at
 * composition.
 */
package com.jalranor.powtv_mobile.tv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalranor.powtv_mobile.tv.ui.screens.login.TvLoginScreen
import com.jalranor.powtv_mobile.ui.navigation.Screen

// Login → Main ou WhoIsWatching
internal class LoginRouteContent(private val navController: NavHostController) :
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
        // Rebuilt only when scope or navController changes.
        val onLogin =
                remember(scope, navController) {
                    {
                        // Si Main est déjà dans le backstack, on y revient directement ;
                        // sinon on passe par WhoIsWatching.
                        val mainEntryExists =
                                runCatching { navController.getBackStackEntry(Screen.Main.route) }
                                        .isSuccess
                        // getBackStackEntry throws when no entry matches the route, so runCatching
                        // turns a miss into false and the login leads to WhoIsWatching instead.
                        val next = if (mainEntryExists) Screen.Main.route else Screen.WhoIsWatching.route
                        navController.navigate(next) {
                            popUpTo(0) { inclusive = true }
                        }
                    }
                }
        TvLoginScreen(onLogin = onLogin)
    }
}

/*
 * Builds the TV navigation graph, starting at the splash route. Each splash outcome opens its
 * target route and removes the splash from the back stack. Every other route hands off to a
 * per-route content object, which receives the composable scope and the back stack entry. An
 * effect watching the external resume request pops back to Main when Main is in the stack but not
 * on top. naviguerUneFois only navigates when the current entry's lifecycle is RESUMED.
 */
package com.jalranor.powtv_mobile.tv.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.jalranor.powtv_mobile.data.externe.DemandesExternes
import com.jalranor.powtv_mobile.tv.ui.screens.splash.TvSplashScreen
import com.jalranor.powtv_mobile.ui.navigation.Screen

@Composable
fun TvAppNavigation(navController: NavHostController) {
    // Reprise externe : si le hub (Main) est dans la pile sans etre affiche, on y revient.
    val reprise by DemandesExternes.reprise.collectAsState()
    // Keyed on the request value, so the effect runs again only when a different value arrives.
    // Emitting the same value twice does not pop the stack a second time.
    LaunchedEffect(reprise) {
        // Null means no request is pending, for example on first composition, so the stack is left
        // alone.
        if (reprise == null) return@LaunchedEffect
        // getBackStackEntry throws when the route is not in the stack, and runCatching turns that
        // into a membership test. Without that test, a request that arrives during login or
        // profile selection would try to pop to a Main route that does not exist yet.
        if (navController.currentBackStackEntry?.destination?.route != Screen.Main.route &&
            runCatching { navController.getBackStackEntry(Screen.Main.route) }.isSuccess) {
            // With inclusive set to false, Main stays and every entry above it is removed, so Main
            // becomes the visible screen.
            navController.popBackStack(Screen.Main.route, false)
        }
    }

    NavHost(
        navController = navController,
        startDestination = Screen.Splash.route
    ) {
        composable(Screen.Splash.route) {
            TvSplashScreen(
                onNavigateToLogin = {
                    navController.navigate(Screen.Login.route) {
                        // Removing Splash inclusively means Back from the target screen leaves the
                        // app instead of showing the splash again. The same rule holds for every
                        // outcome below.
                        popUpTo(Screen.Splash.route) { inclusive = true }
                    }
                },
                onNavigateToProfile = {
                    navController.navigate(Screen.WhoIsWatching.route) {
                        popUpTo(Screen.Splash.route) { inclusive = true }
                    }
                },
                onNavigateToMain = {
                    navController.navigate(Screen.WhoIsWatching.route) {
                        popUpTo(Screen.Splash.route) { inclusive = true }
                    }
                },
                onNavigateToExpired = {
                    navController.navigate(Screen.Expired.route) {
                        popUpTo(Screen.Splash.route) { inclusive = true }
                    }
                },
                onNavigateToAuthError = {
                    navController.navigate(Screen.AuthError.route) {
                        popUpTo(Screen.Splash.route) { inclusive = true }
                    }
                },
                onNavigateToLanguage = {
                    navController.navigate(Screen.LanguageSelect.route) {
                        popUpTo(Screen.Splash.route) { inclusive = true }
                    }
                },
                onNavigateToGuideAccueil = {
                    navController.navigate(Screen.GuideAccueil.route) {
                        popUpTo(Screen.Splash.route) { inclusive = true }
                    }
                }
            )
        }

        composable(Screen.GuideAccueil.route) { GuideAccueilRouteContent(navController)(this, it) }

        composable(Screen.LanguageSelect.route) { LanguageSelectRouteContent(navController)(this, it) }

        composable(Screen.Expired.route) { ExpiredRouteContent(navController)(this, it) }

        composable(Screen.AuthError.route) { AuthErrorRouteContent(navController)(this, it) }

        composable(Screen.Login.route) { LoginRouteContent(navController)(this, it) }

        composable(Screen.WhoIsWatching.route) { with(TvWhoIsWatchingComposable(navController)) { invoke(it) } }

        composable(Screen.ManageProfiles.route) { with(TvWhoIsWatchingRootComposable(navController)) { invoke(it) } }

        composable(Screen.ProfileSelection.route) { with(TvProfileSelectionComposable(navController)) { invoke(it) } }

        composable(Screen.Main.route) { TvMainDestination(navController)(this, it) }

        composable(Screen.Search.route) { TvSearchDestination(navController)(this, it) }

        composable(Screen.LiveTv.route) { TvLiveTvDestination(navController)(this, it) }

        composable(Screen.Settings.route) { TvSettingsDestination(navController)(this, it) }

        composable(Screen.ProfileEditInfo.route) { TvProfileEditInfoDestination(navController)(this, it) }

        composable(Screen.Details.route) { TvDetailsDestination(navController)(this, it) }

        composable(Screen.Acteur.route) { TvActeurDestination(navController)(this, it) }

        composable(Screen.Player.route) { PlayerRouteContent(navController)(this, it) }
    }
}

// Anti-double-navigation : on ne navigue que si la destination courante est RESUMED.
internal fun naviguerUneFois(navController: NavHostController, route: String) {
    // With an empty back stack there is no lifecycle to check, so the call does nothing.
    val cycle = navController.currentBackStackEntry?.lifecycle ?: return
    // Right after navigate, the new entry is current but not yet RESUMED. A second call during
    // that transition, such as a repeated remote key press, is therefore dropped.
    if (cycle.currentState != Lifecycle.State.RESUMED) return
    // No navigation options are given, so the route is pushed on top of the current entry.
    navController.navigate(route)
}

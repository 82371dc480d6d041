/*
 * Connects the main TV screen to the navigation graph. Each composition builds one lambda per
 * action and hands them all to TvMainScreen. Profile actions call navController.navigate directly,
 * while playback and details actions go through naviguerUneFois. Every playback URL is encoded
 * before it is placed in the Player route.
 */
package com.jalranor.powtv_mobile.tv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalranor.powtv_mobile.tv.ui.screens.main.TvMainScreen
import com.jalranor.powtv_mobile.ui.navigation.Screen
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Destination principale TV via TvMainScreen.
 * Actions de navigation vers Profile, Player, Details.
 */
internal class TvMainDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Logout from TvMainScreen leads to the profile selection route through a plain navigate
        // call.
        val onProfileSelection: () -> Unit = {
            navController.navigate(Screen.ProfileSelection.route)
        }
        // Passes the literal "active" to createRoute instead of a concrete profile id.
        val onProfileEdit: () -> Unit = {
            navController.navigate(Screen.ProfileEditInfo.createRoute("active"))
        }
        val onManageProfiles: () -> Unit = {
            navController.navigate(Screen.ManageProfiles.route)
        }
        // L'URL est encodée pour pouvoir être placée dans la route du Player
        val onPlayerClick: (String) -> Unit = { url ->
            val encodedUrl = URLEncoder.encode(url, StandardCharsets.UTF_8.toString())
            naviguerUneFois(navController, Screen.Player.createRoute(encodedUrl))
        }
        // Movie playback adds the content id to the Player route alongside the encoded URL.
        val onPlayerClickWithId: (String, Int) -> Unit = { url, id ->
            val encodedUrl = URLEncoder.encode(url, StandardCharsets.UTF_8.toString())
            naviguerUneFois(navController, Screen.Player.createRoute(encodedUrl, id))
        }
        // Series playback also carries the episode id, the series id as a String and a duration.
        // Only the URL is encoded; the other three values go to createRoute unchanged.
        val onPlayerClickFull: (String, Int, String, Int) -> Unit = { url, id, seriesId, duration ->
            val encodedUrl = URLEncoder.encode(url, StandardCharsets.UTF_8.toString())
            naviguerUneFois(navController, Screen.Player.createRoute(encodedUrl, id, seriesId, duration))
        }
        // The id is turned into text and paired with the "movie" type, so id 42 gives
        // createRoute("42", "movie"). The series callback below does the same with "series".
        val onMovieClick: (Int) -> Unit = { movieId ->
            naviguerUneFois(navController, Screen.Details.createRoute(movieId.toString(), "movie"))
        }
        val onSeriesClick: (Int) -> Unit = { seriesId ->
            naviguerUneFois(navController, Screen.Details.createRoute(seriesId.toString(), "series"))
        }

        TvMainScreen(
            onLogout = onProfileSelection,
            onNavigateToEditProfile = onProfileEdit,
            onManageProfiles = onManageProfiles,
            onPlayChannel = onPlayerClick,
            onPlayMovie = onPlayerClickWithId,
            onPlaySeries = onPlayerClickFull,
            onOpenMovie = onMovieClick,
            onOpenSeries = onSeriesClick,
        )
    }
}

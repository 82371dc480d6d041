/*
 * Connects the TV search screen to the detail and playback routes. The composable builds three
 * lambdas, for movie details, series details and live-channel playback. Each one routes through
 * naviguerUneFois, and all three are handed to TvSearchScreen.
 */
package com.jalranor.powtv_mobile.tv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalranor.powtv_mobile.tv.ui.screens.search.TvSearchScreen
import com.jalranor.powtv_mobile.ui.navigation.Screen
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Destination recherche TV — utilise TvSearchScreen.
 * Actions vers Details (films/séries) et Player.
 */
internal class TvSearchDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // TvSearchScreen supplies a String and an id for a movie. The String is ignored and only
        // the id reaches the Details route, so (any text, 7) gives createRoute("7", "movie").
        val onMovieClick: (String, Int) -> Unit = { _, movieId ->
            naviguerUneFois(navController, Screen.Details.createRoute(movieId.toString(), "movie"))
        }
        val onSeriesClick: (Int) -> Unit = { seriesId ->
            naviguerUneFois(navController, Screen.Details.createRoute(seriesId.toString(), "series"))
        }
        // L'URL est encodée pour pouvoir être placée dans la route du Player
        val onPlayerClick: (String) -> Unit = { url ->
            val encodedUrl = URLEncoder.encode(url, StandardCharsets.UTF_8.toString())
            naviguerUneFois(navController, Screen.Player.createRoute(encodedUrl))
        }

        // Live channels found by search go straight to the Player, while movies and series open
        // their Details screen first.
        TvSearchScreen(
            onOpenMovie = onMovieClick,
            onOpenSeries = onSeriesClick,
            onPlayLiveChannel = onPlayerClick,
        )
    }
}

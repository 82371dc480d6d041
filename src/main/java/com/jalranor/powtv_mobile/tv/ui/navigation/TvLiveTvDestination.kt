package com.jalranor.powtv_mobile.tv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalranor.powtv_mobile.tv.ui.screens.livetv.TvLiveTvScreen
import com.jalranor.powtv_mobile.ui.navigation.Screen
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Destination Live TV TV — utilise TvLiveTvScreen.
 */
internal class TvLiveTvDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // L'URL est encodée pour pouvoir être placée dans la route du Player
        val onPlayerClick: (String) -> Unit = { url ->
            val encodedUrl = URLEncoder.encode(url, StandardCharsets.UTF_8.toString())
            naviguerUneFois(navController, Screen.Player.createRoute(encodedUrl))
        }

        // Channel playback is the only action wired into TvLiveTvScreen here.
        TvLiveTvScreen(
            onPlayChannel = onPlayerClick,
        )
    }
}

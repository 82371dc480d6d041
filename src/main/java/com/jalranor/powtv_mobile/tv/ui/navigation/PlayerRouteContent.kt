/*
 * Reads the stream URL and ids from the route arguments and passes them to TvPlayerScreen with two
 * callbacks. onBack pops one entry; onNext builds a Player route for a chosen PlaylistItem and
 * swaps it in for the current Player entry.
 */
package com.jalranor.powtv_mobile.tv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.tv.ui.screens.player.TvPlayerScreen
import com.jalranor.powtv_mobile.ui.navigation.Screen
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

// Player — onNext navigue vers l'élément suivant de la playlist
internal class PlayerRouteContent(private val navController: NavHostController) :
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
        // A missing url becomes an empty string; id and episodeId become null when absent or not
        // numeric, while seriesId stays a raw string.
        val url = backStackEntry.arguments?.getString("url") ?: ""
        val id = backStackEntry.arguments?.getString("id")?.toIntOrNull()
        val seriesId = backStackEntry.arguments?.getString("seriesId")
        val episodeId = backStackEntry.arguments?.getString("episodeId")?.toIntOrNull()
        val onBack: () -> Unit =
                remember(navController) {
                    { navController.popBackStack() }
                }
        // Keyed on id and seriesId, which the lambda captures, so a change in either rebuilds it.
        val onNext =
                remember(navController, id, seriesId) {
                    { nextItem: PlaylistItem ->
                        val encoded =
                                URLEncoder.encode(
                                        nextItem.streamUrl,
                                        StandardCharsets.UTF_8.toString(),
                                )
                        val nextId = nextItem.id?.toIntOrNull()
                        navController.navigate(
                                Screen.Player.createRoute(
                                        encoded,
                                        id ?: 0,
                                        seriesId,
                                        nextId,
                                ),
                        ) {
                            // Inclusive pop drops the current Player entry, so back from the next
                            // item returns below the player rather than to the previous item.
                            popUpTo(Screen.Player.route) { inclusive = true }
                        }
                    }
                }
        TvPlayerScreen(
                streamUrl = url,
                streamId = id,
                seriesId = seriesId,
                episodeId = episodeId,
                onBack = onBack,
                onNext = onNext,
        )
    }
}

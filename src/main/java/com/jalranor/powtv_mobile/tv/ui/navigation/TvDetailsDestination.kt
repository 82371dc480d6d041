package com.jalranor.powtv_mobile.tv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.tv.ui.screens.details.TvDetailsScreen
import com.jalranor.powtv_mobile.ui.navigation.Screen
import com.jalranor.powtv_mobile.ui.viewmodel.PersonUi
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Écran de détails TV (film / série). Le cast est cliquable → écran acteur.
 *
 * Navigation via [naviguerUneFois].
 */
internal class TvDetailsDestination(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        // Both playback callbacks encode the URL as UTF-8 before building the Player route; the
        // series variant also carries the series id and episode id. For related items, every
        // type other than SERIES opens the movie details route.
        TvDetailsScreen(
            onWatchVod = { url: String, localId: Int ->
                val encoded = URLEncoder.encode(url, StandardCharsets.UTF_8.toString())
                naviguerUneFois(
                    navController,
                    Screen.Player.createRoute(encoded, localId)
                )
            },
            onWatchSeries = { url: String, localId: Int, seriesId: String, episodeId: Int ->
                val encoded = URLEncoder.encode(url, StandardCharsets.UTF_8.toString())
                naviguerUneFois(
                    navController,
                    Screen.Player.createRoute(
                        encoded,
                        localId,
                        seriesId = seriesId,
                        episodeId = episodeId,
                    ),
                )
            },
            onRelatedClick = { id: Int, type: StreamType ->
                val typeStr = if (type == StreamType.SERIES) "series" else "movie"
                naviguerUneFois(navController, Screen.Details.createRoute(id.toString(), typeStr))
            },
            onActorClick = { actor: PersonUi ->
                actor.id?.let {
                    // An actor without an id is skipped and the click does nothing; the name and
                    // profile URL travel in the route alongside the id.
                    naviguerUneFois(
                        navController,
                        Screen.Acteur.createRoute(it, actor.name, actor.imageUrl),
                    )
                }
            },
        )
    }
}

/*
 * Exposes the TV actor screen as a composable navigation destination: the class itself is the
 * content lambda that a nav graph invokes. Its single callback turns a clicked item into a details
 * route through naviguerUneFois.
 */
package com.jalranor.powtv_mobile.tv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.tv.ui.screens.acteur.TvActeurScreen
import com.jalranor.powtv_mobile.ui.navigation.Screen

/**
 * Écran acteur TV. Cliquer un film → détails film. Cliquer une série → détails série.
 *
 * Navigation via [naviguerUneFois].
 */
internal class TvActeurDestination(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        // SERIES maps to "series" and every other StreamType falls back to "movie", so (42, MOVIE)
        // opens the details route for id "42" with type "movie".
        TvActeurScreen(
            onItemClick = { id: Int, type: StreamType ->
                val typeStr = if (type == StreamType.SERIES) "series" else "movie"
                naviguerUneFois(navController, Screen.Details.createRoute(id.toString(), typeStr))
            },
        )
    }
}

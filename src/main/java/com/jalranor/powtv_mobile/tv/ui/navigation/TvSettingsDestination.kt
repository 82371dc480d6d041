/*
 * Connects the TV settings screen's callbacks to navigation. Profile actions call
 * navController.navigate directly, while content and URL playback go through naviguerUneFois.
 * Playback URLs are URL-encoded as UTF-8 before they are placed in a Player route, so that
 * characters such as '/' do not split the route.
 */
package com.jalranor.powtv_mobile.tv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.tv.ui.screens.settings.TvSettingsScreen
import com.jalranor.powtv_mobile.ui.navigation.Screen
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Écran TV Réglages : changement de profil, édition du profil actif, gestion des profils,
 * ouverture d'un résultat (live / film / série) et lecture directe par URL.
 */
internal class TvSettingsDestination(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        // The sidebar drawer callback does nothing on this screen.
        TvSettingsScreen(
            onLogout = { navController.navigate(Screen.ProfileSelection.route) },
            onNavigateToEditProfile = { navController.navigate(Screen.ProfileEditInfo.createRoute("active")) },
            onManageProfiles = { navController.navigate(Screen.ManageProfiles.route) },
            onOpenDrawerFromSidebar = {},
            onPlayContent = { url: String, id: Int, type: StreamType ->
                when (type) {
                    // Live streams skip details and open the player straight away with only the
                    // encoded URL. Movies and series open their details route instead, and any
                    // other type does nothing.
                    StreamType.LIVE -> {
                        // URLEncoder uses form encoding, so a space becomes '+' and '/' becomes
                        // '%2F'.
                        val enc = URLEncoder.encode(url, StandardCharsets.UTF_8.toString())
                        naviguerUneFois(navController, Screen.Player.createRoute(enc))
                    }
                    StreamType.MOVIE ->
                        naviguerUneFois(navController, Screen.Details.createRoute(id.toString(), "movie"))
                    StreamType.SERIES ->
                        naviguerUneFois(navController, Screen.Details.createRoute(id.toString(), "series"))
                    else -> {}
                }
            },
            onPlayM3uUrl = { url: String ->
                val enc = URLEncoder.encode(url, StandardCharsets.UTF_8.toString())
                naviguerUneFois(navController, Screen.Player.createRoute(enc, -1))
            },
        )
    }
}

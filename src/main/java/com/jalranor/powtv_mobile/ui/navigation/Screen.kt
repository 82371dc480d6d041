/*
 * Defines the app's navigation routes as a sealed set of singleton screens, each holding a route
 * pattern with {placeholders}. Parameterized screens add a createRoute helper that fills those
 * placeholders to build a concrete path. Only CategoryGrid and Acteur encode their values; the
 * other helpers insert arguments as they are.
 */
package com.jalranor.powtv_mobile.ui.navigation

import android.net.Uri
import android.util.Base64

sealed class Screen(val route: String) {
    object Splash : Screen("splash")
    object LanguageSelect : Screen("language_select")
    object WelcomeAuth : Screen("welcome_auth")
    object Login : Screen("login")
    object Main : Screen("main")
    object Search : Screen("search")
    object Settings : Screen("settings")
    object EpgSettings : Screen("settings/epg")
    object Downloads : Screen("downloads")
    object Expired : Screen("expired")
    object ManageProfiles : Screen("manage_profiles")
    object WhoIsWatching : Screen("who_is_watching")
    object ProfileSelection : Screen("profile_selection")
    object History : Screen("history")
    object GuideAccueil : Screen("guide_accueil")
    object AuthError : Screen("auth_error")
    object CategoryGrid : Screen("category/{type}/{category}") {
        fun createRoute(type: String, category: String): String {
            // The category is Base64-encoded as URL-safe, with no wrapping and no padding, so any
            // text (even with '/') fits in one path segment; the reader must decode it with
            // matching flags.
            val encoded = Base64.encodeToString(
                category.toByteArray(Charsets.UTF_8),
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
            )
            return "category/$type/$encoded"
        }
    }
    object LiveTv : Screen("livetv")
    /** Éditeur de playlist */
    object EditPlaylist : Screen("settings/playlist/{id}") {
        fun createRoute(id: String) = "settings/playlist/$id"
    }
    /** Édition des informations d'un profil (id utilisé tel quel) */
    object ProfileEditInfo : Screen("profile_info_edit/{id}") {
        fun createRoute(id: String) = "profile_info_edit/$id"
    }
    /** [origin] indique l'écran d'origine de la navigation. */
    object Details : Screen("details/{id}/{type}?origin={origin}") {
        /**
         * The origin defaults to "default", e.g. createRoute("12", "movie") gives
         * "details/12/movie?origin=default".
         */
        fun createRoute(id: String, type: String, origin: String = "default") =
            "details/$id/$type?origin=$origin"
    }
    /** Visibilité des catégories par profil et par type */
    object CategoryVisibility : Screen("settings/categories/{profileId}/{type}") {
        fun createRoute(profileId: String, type: String) =
            "settings/categories/$profileId/$type"
    }
    /** Grille des listes dynamiques, selon [kind] */
    object TmdbList : Screen("tmdb_list/{kind}") {
        fun createRoute(kind: String) = "tmdb_list/$kind"
    }
    object Player : Screen("player/{url}?id={id}&seriesId={seriesId}&episodeId={episodeId}") {
        fun createRoute(
            url: String,
            localId: Int? = null,
            seriesId: String? = null,
            episodeId: Int? = null
        ): String {
            // The url is placed as is into a single path segment.
            val base = "player/$url"
            val params = mutableListOf<String>()
            // Each optional parameter is appended only when it is non-null, e.g. createRoute("x",
            // localId = 5) gives "player/x?id=5", and with all three null the result is just
            // "player/x".
            if (localId != null) params += "id=$localId"
            if (seriesId != null) params += "seriesId=$seriesId"
            if (episodeId != null) params += "episodeId=$episodeId"
            return if (params.isEmpty()) base else "$base?${params.joinToString("&")}"
        }
    }
    /**
     * Page d'une personne (acteur/réalisateur). Nom et photo passés en query,
     * encodés pour l'URL.
     */
    object Acteur : Screen("acteur/{personId}?nom={nom}&photo={photo}") {
        /**
         * A null photo is encoded as an empty string, so the photo key is always present in the
         * query.
         */
        fun createRoute(personId: Int, nom: String, photo: String?) =
            "acteur/$personId?nom=${Uri.encode(nom)}&photo=${Uri.encode(photo ?: "")}"
    }
}

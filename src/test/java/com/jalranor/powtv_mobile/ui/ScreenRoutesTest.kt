/*
 * Checks the route strings built by the navigation Screen objects. A category name travels
 * Base64-encoded in URL-safe form, without wrapping or padding, so it stays inside one path
 * segment. The player route adds only the optional query parameters that are passed. Details and
 * actor routes fill in defaults and percent-encode their text.
 */
package com.jalranor.powtv_mobile.ui

import android.util.Base64
import com.jalranor.powtv_mobile.ui.navigation.Screen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenRoutesTest {
    @Test
    fun categoryWithSlashStaysInOnePathSegmentAndDecodes() {
        val route = Screen.CategoryGrid.createRoute("movies", "Action / Aventure")
        val segment = route.removePrefix("category/movies/")
        // The segment may hold neither a slash, which would end the path segment, nor '=' padding.
        assertEquals(false, '/' in segment || '=' in segment)
        val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        assertEquals("Action / Aventure", String(Base64.decode(segment, flags), Charsets.UTF_8))
    }

    @Test
    fun playerRouteWritesOnlyGivenParametersInOrder() {
        assertEquals("player/x", Screen.Player.createRoute("x"))
        assertEquals("player/x?seriesId=s", Screen.Player.createRoute("x", seriesId = "s"))
        assertEquals("player/x?id=3&seriesId=s&episodeId=7", Screen.Player.createRoute("x", 3, "s", 7))
    }

    @Test
    fun detailsAndActorRoutes() {
        assertEquals("details/12/movie?origin=default", Screen.Details.createRoute("12", "movie"))
        // A null photo still writes the parameter, with an empty value, and the space in the name
        // becomes %20.
        assertEquals("acteur/5?nom=Jean%20Reno&photo=", Screen.Acteur.createRoute(5, "Jean Reno", null))
    }
}

/*
 * Runs the real MainActivity with the application's own component against a local stub server. It
 * logs in an Xtream account, mounts only the main and details routes, and then, from the settings
 * tab, links Trakt through the repository and seeds a watchlist entry, a watched title and a
 * paused scrobble. Back on Home, each Trakt row is scrolled into view once it exists, its card row
 * under the title is read, and the expected film must appear. Clicking the watchlist card must
 * open the details route for a movie. The helpers share the compose rule and both of its clocks.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.jalranor.powtv_mobile.data.attendre
import com.jalranor.powtv_mobile.data.network.ServeurDeBase
import com.jalranor.powtv_mobile.data.trakt.ScrobbleTarget
import com.jalranor.powtv_mobile.data.trakt.TraktSyncWorker
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
import com.jalranor.powtv_mobile.tv.HoteAndroid
import com.jalranor.powtv_mobile.tv.MainActivity
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.TvApplication
import com.jalranor.powtv_mobile.tv.ui.navigation.TvDetailsDestination
import com.jalranor.powtv_mobile.tv.ui.navigation.TvMainDestination
import com.jalranor.powtv_mobile.tv.ui.screens.main.TvTab
import com.jalranor.powtv_mobile.tv.ui.theme.TvTheme
import com.jalranor.powtv_mobile.ui.navigation.Screen
import com.jalranor.powtv_mobile.ui.viewmodel.LoginState
import com.jalranor.powtv_mobile.ui.viewmodel.LoginViewModel
import dagger.hilt.android.EntryPointAccessors
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Les rangées Trakt de l'accueil, dans l'activité de l'appli et avec son composant. */
@RunWith(HoteAndroid::class)
@Config(application = TvApplication::class, qualifiers = "fr-rFR-w960dp-h540dp-land-television")
class AccueilTraktTest {
    companion object {
        /**
         * One server serves every test in the class. It is started before the first test and
         * stopped after the last.
         */
        private val serveur = ServeurLocal()

        /**
         * The value returned by start(0) is published under ServeurDeBase.PROPRIETE and read back
         * as the server URL at login. The trailing let { } makes the method return Unit, because a
         * static JUnit hook must not return a value.
         */
        @BeforeClass @JvmStatic
        fun serveur() = System.setProperty(ServeurDeBase.PROPRIETE, serveur.start(0)).let { }

        @AfterClass @JvmStatic
        fun arreter() = serveur.stop()
    }

    @get:Rule
    val regle = createAndroidComposeRule<MainActivity>()

    /**
     * Advances the Robolectric main looper and the compose test clock by the same amount. Work
     * posted to the looper and compose frames therefore both move forward; advancing only one
     * would leave the other stalled.
     */
    private fun patienter(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        regle.mainClock.advanceTimeBy(ms)
    }

    /**
     * Tabs are found by content description. Taking element 0 of all matches avoids a failure when
     * the label is on more than one node.
     */
    private fun choisir(onglet: TvTab) =
        regle.onAllNodesWithContentDescription(regle.activity.getString(onglet.titleRes))[0].performClick()

    /**
     * A card matches by exact content description or by text containing the name, ignoring case.
     */
    private fun carte(nom: String) = hasContentDescription(nom) or hasText(nom, substring = true, ignoreCase = true)

    /**
     * Collects, depth-first with the parent first, the Text values and content descriptions of a
     * node and of all its descendants.
     */
    private fun textes(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + n.children.flatMap(::textes)

    /** La rangée [cle] de l'accueil amenée en haut de la liste : sa ligne de cartes, sous son [titre]. */
    private fun rangee(cle: String, titre: Int): SemanticsNode {
        // La rangée vient quand le ViewModel a rechargé Trakt : jusque-là la clé manque à la liste.
        attendre(30_000) {
            // Every attempt first moves both clocks by 100 ms, so the ViewModel can reload between
            // tries.
            patienter(100)
            // performScrollToKey throws while the key is absent from the vertical list.
            // runCatching turns that into false so attendre retries, for up to 30 s.
            runCatching {
                regle.onNode(hasScrollToKeyAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
                    .performScrollToKey(cle)
            }.isSuccess
        }
        // Lets the scroll settle before any bounds are read.
        patienter(500)
        // The card row must start at or below this title's bottom edge, in root coordinates.
        val sous = regle.onNodeWithText(regle.activity.getString(titre)).fetchSemanticsNode().boundsInRoot.bottom
        // Among all horizontal scrollers in the unmerged tree, keeps those starting at or below
        // the title and takes the nearest, which is the row directly under it. minBy throws if
        // none is found.
        return regle.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange), useUnmergedTree = true)
            .fetchSemanticsNodes().filter { it.boundsInRoot.top >= sous }.minBy { it.boundsInRoot.top }
    }

    @Test
    fun traktListsFillTheirRowsWhenHomeComesBackAndTheWatchlistCardOpensItsDetails() {
        // Going through the activity's ViewModelProvider yields the activity-scoped LoginViewModel
        // built by the app's component.
        val connexion = ViewModelProvider(regle.activity)[LoginViewModel::class.java]
        // trimEnd('/') strips any trailing slashes from the published server URL before login.
        connexion.loginXtream(System.getProperty(ServeurDeBase.PROPRIETE).trimEnd('/'), "demo", "demo123", "Démo", 1)
        // Polls every 100 ms, for up to 60 s, until login succeeds.
        attendre(60_000) { patienter(100); connexion.loginState.value == LoginState.Success }
        // Derrière la licence : l'écran principal et la fiche, routes de la navigation de l'appli.
        lateinit var nav: NavHostController
        // Replaces the activity content with only the Main and Details routes, starting on Main,
        // and captures the controller for the route checks at the end.
        regle.activity.setContent {
            nav = rememberNavController()
            TvTheme {
                NavHost(nav, Screen.Main.route) {
                    composable(Screen.Main.route) { TvMainDestination(nav)(this, it) }
                    composable(Screen.Details.route) { TvDetailsDestination(nav)(this, it) }
                }
            }
        }
        // 260 × 100 ms gives 26 s of simulated time for the main screen to load.
        repeat(260) { patienter(100) }
        // Trakt connecté depuis les réglages, l'accueil quitté : liste, historique et reprise.
        choisir(TvTab.Settings)
        patienter(500)
        // The Trakt repository is taken from the application component through the entry point
        // declared on TraktSyncWorker.
        val trakt = EntryPointAccessors.fromApplication(regle.activity, TraktSyncWorker.TraktSyncEntryPoint::class.java).traktRepository()
        runBlocking {
            // Runs the device-code flow (request a code, then poll for the token) and asserts the
            // link succeeded before any data is seeded.
            assertTrue(trakt.pollDeviceToken(trakt.requestDeviceCode()))
            // Three kinds of Trakt data, one for each row checked below.
            trakt.addToWatchlist(5001, true)
            trakt.markWatched(5002, true)
            trakt.scrobblePause(ScrobbleTarget.Movie(5006), 40f)
        }
        choisir(TvTab.Home)

        // Each triple gives a list key, the row's title resource and a film name that must be in
        // that row. The comparison is on the whole text, ignoring case.
        for ((cle, titre, film) in listOf(
            Triple("trakt_history", R.string.trakt_history, "Un Été à Collioure"),
            Triple("trakt_resume", R.string.trakt_continue, "Les Quais de Minuit"),
            Triple("trakt_watchlist", R.string.trakt_my_list, "Le Bal des Mouettes"),
        )) {
            val vus = textes(rangee(cle, titre))
            // On failure, the message shows the key and every text found in the row.
            assertTrue("$cle : $vus", vus.any { it.equals(film, ignoreCase = true) })
        }
        // The watchlist row is fetched again after the loop's scrolling, because its current
        // bounds are needed to find the right card.
        val liste = rangee("trakt_watchlist", R.string.trakt_my_list)
        // La carte de la liste ouvre la fiche du film.
        val cartes = regle.onAllNodes(carte("Le Bal des Mouettes"), useUnmergedTree = true)
        // The film can match nodes in several rows, so the first one lying wholly inside the
        // watchlist row is clicked. indexOfFirst gives -1 if none fits, and the index lookup then
        // fails.
        cartes[cartes.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top >= liste.boundsInRoot.top && it.boundsInRoot.bottom <= liste.boundsInRoot.bottom }]
            .performClick()
        // 30 × 100 ms of simulated time for the navigation to take place.
        repeat(30) { patienter(100) }
        assertEquals(Screen.Details.route, nav.currentDestination?.route)
        // The details entry must have been opened with the type argument movie.
        assertEquals("movie", nav.currentBackStackEntry?.arguments?.getString("type"))
        assertTrue(regle.onAllNodes(carte("Le Bal des Mouettes")).fetchSemanticsNodes().isNotEmpty())
    }
}

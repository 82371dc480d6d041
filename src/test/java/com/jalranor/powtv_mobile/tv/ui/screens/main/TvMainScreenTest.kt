/*
 * Runs the real MainActivity with TvApplication and a local stub server shared by the class. It
 * logs into the server's Xtream account through the activity-scoped LoginViewModel, then sets the
 * main screen directly with no-op callbacks. For the LiveTv, Movies and Settings tabs, a marker
 * text must appear among the texts on screen. On Home, a first back press shows a toast and keeps
 * the activity open, and a second one finishes it.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.main

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.jalranor.powtv_mobile.data.attendre
import com.jalranor.powtv_mobile.data.network.ServeurDeBase
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
import com.jalranor.powtv_mobile.tv.HoteAndroid
import com.jalranor.powtv_mobile.tv.MainActivity
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.TvApplication
import com.jalranor.powtv_mobile.tv.ui.theme.TvTheme
import com.jalranor.powtv_mobile.ui.viewmodel.LoginState
import com.jalranor.powtv_mobile.ui.viewmodel.LoginViewModel
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** L'écran principal dans l'activité de l'appli, avec les ViewModels de son composant. */
@RunWith(HoteAndroid::class)
@Config(application = TvApplication::class, qualifiers = "fr-rFR-w960dp-h540dp-land-television")
class TvMainScreenTest {
    companion object {
        private val serveur = ServeurLocal()

        /**
         * The value returned by start(0) is stored under ServeurDeBase.PROPRIETE for the login.
         * let { } makes the static hook return Unit, as JUnit requires.
         */
        @BeforeClass @JvmStatic
        fun serveur() = System.setProperty(ServeurDeBase.PROPRIETE, serveur.start(0)).let { }

        @AfterClass @JvmStatic
        fun arreter() = serveur.stop()
    }

    @get:Rule
    val regle = createAndroidComposeRule<MainActivity>()

    /**
     * Moves the main looper and the compose clock together, so posted work and frames both
     * progress.
     */
    private fun patienter(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        regle.mainClock.advanceTimeBy(ms)
    }

    private fun texte(id: Int) = regle.activity.getString(id)

    /**
     * Takes the first node carrying the tab's label, so the click does not fail when several nodes
     * match.
     */
    private fun choisir(onglet: TvTab) =
        regle.onAllNodesWithContentDescription(texte(onglet.titleRes))[0].performClick()

    @Test
    fun eachTabOfTheDrawerShowsItsScreenAndBackOnHomeAsksForASecondPress() {
        // Le compte Xtream du serveur local importé par le ViewModel de connexion du composant.
        val connexion = ViewModelProvider(regle.activity)[LoginViewModel::class.java]
        // trimEnd('/') removes trailing slashes from the published server URL.
        connexion.loginXtream(System.getProperty(ServeurDeBase.PROPRIETE).trimEnd('/'), "demo", "demo123", "Démo", 1)
        // Polls every 100 ms, for up to 60 s, until login succeeds.
        attendre(60_000) { patienter(100); connexion.loginState.value == LoginState.Success }
        // L'essai commence derrière la licence : l'écran principal est posé directement.
        regle.activity.setContent { TvTheme { TvMainScreen({}, {}, {}, {}, { _, _ -> }, { _, _, _, _ -> }, {}, {}) } }
        // 260 × 100 ms gives 26 s of simulated time.
        repeat(260) { patienter(100) } // l'écran de lancement jusqu'à l'appli prête (25 s au plus)
        // Each pair is a tab and a text that only its screen shows once loaded.
        for ((onglet, repere) in listOf(TvTab.LiveTv to "Généralistes", TvTab.Movies to "Comédies", TvTab.Settings to texte(R.string.settings))) {
            choisir(onglet)
            // A timeout here is swallowed, so the assertion below fails instead, with every text
            // it found.
            runCatching { attendre(30_000) { patienter(100); regle.onAllNodesWithText(repere).fetchSemanticsNodes().isNotEmpty() } }
            // An empty substring matches every node that has text. The unmerged tree makes each
            // text readable on its own node.
            val textes = regle.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
            // The marker must equal one whole text value.
            assertTrue("$onglet : $textes", repere in textes)
        }
        choisir(TvTab.Home)
        // Lets the Home tab settle before back is pressed.
        patienter(500)
        regle.activity.onBackPressedDispatcher.onBackPressed()
        patienter(100)
        // The first back press on Home shows the press-again toast.
        assertEquals(texte(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(regle.activity.isFinishing)
        regle.activity.onBackPressedDispatcher.onBackPressed()
        // The second press, made right away with no time advanced, finishes the activity.
        assertTrue(regle.activity.isFinishing)
    }
}

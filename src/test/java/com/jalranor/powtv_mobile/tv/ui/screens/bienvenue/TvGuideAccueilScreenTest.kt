/*
 * Drives the TV welcome guide with the remote's centre key through five titled pages. Finishing it
 * must call the completion callback and store the guide as seen in the settings held by the
 * repositories rule. A SplashViewModel built on the same repositories then decides the next
 * launch, and the licence answer from the local server must send it to the expired screen rather
 * than back to the guide.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.bienvenue

import android.os.Looper
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import com.jalranor.powtv_mobile.core.R
import com.jalranor.powtv_mobile.data.DepotsServeurLocal
import com.jalranor.powtv_mobile.data.attendre
import com.jalranor.powtv_mobile.data.device.SourceInstallation
import com.jalranor.powtv_mobile.tv.ui.theme.TvTheme
import com.jalranor.powtv_mobile.ui.viewmodel.GuideAccueilViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.LanguageSelectViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.SplashDestination
import com.jalranor.powtv_mobile.ui.viewmodel.SplashViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Guide d'accueil : ses pages à la télécommande, puis le guide est retenu comme vu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-rFR-w960dp-h540dp-land-television")
class TvGuideAccueilScreenTest {
    /**
     * Order 0 makes this the outer rule, so the repositories exist before content is set and are
     * torn down only after the compose rule.
     */
    @get:Rule(order = 0)
    val d = DepotsServeurLocal()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theRemoteStepsThroughEveryPageThenTheGuideIsStoredAsSeen() {
        // La langue choisie, le guide est à montrer.
        LanguageSelectViewModel(d.settings).confirm("fr")
        // Confirming the language can settle asynchronously, so the test polls until the language
        // is stored and the guide is still unseen; that way the screen opens on its first page.
        attendre { runBlocking { d.settings.isLanguageChosen() && !d.settings.isGuideSeen() } }
        val guide = GuideAccueilViewModel(d.settings)
        var termine = false
        rule.setContent { TvTheme { TvGuideAccueilScreen(onTermine = { termine = true }, model = guide) } }

        // The list order is the expected page order. Five titles mean five centre presses, and
        // only the fifth may finish instead of advancing.
        val titres = listOf(R.string.guide_bienvenue_titre, R.string.guide_tv_qr_titre, R.string.guide_profil_titre,
            R.string.guide_tv_playlist_titre, R.string.guide_pret_titre)
        for (titre in titres) {
            rule.onNodeWithText(d.context.getString(titre)).assertExists()
            // The flag is checked before each press, including the last page's press, so the
            // callback can only come from the final button.
            assertFalse(termine)
            // Le bouton principal a le focus : la touche centrale passe à la page suivante, ou termine.
            rule.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionCenter) }
        }
        attendre { termine }
        assertTrue(runBlocking { d.settings.isGuideSeen() })

        // Au lancement suivant, la licence refusée par le serveur décide avant le guide : écran d'expiration.
        val splash = SplashViewModel(d.session, d.device, d.auth, d.settings, d.playlists, d.distantes, d.profils,
            SourceInstallation(d.context, d.supabase, d.device))
        splash.decideDestination(showSplash = true)
        // Each poll idles the main looper for 100 ms so work posted there can progress, and it
        // stops once the destination is no longer null.
        attendre { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); splash.destination.value != null }
        assertEquals(SplashDestination.Expired, splash.destination.value)
    }
}

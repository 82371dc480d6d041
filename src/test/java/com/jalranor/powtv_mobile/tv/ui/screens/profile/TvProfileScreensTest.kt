/*
 * Drives the TV profile screens as Compose UI tests under Robolectric, with a French, TV-sized
 * configuration and repositories from DepotsServeurLocal. The first test uses only D-pad keys and
 * text input to create a profile from the add tile, checks the saved avatar, playlists and PIN,
 * and then checks that only the right PIN reaches home. The second test clicks a playlist on the
 * selection screen and checks that it becomes the active session profile. Each test calls
 * surLeCompte before it builds its ViewModel and sets the content.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.profile

import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import com.jalranor.powtv_mobile.data.DepotsServeurLocal
import com.jalranor.powtv_mobile.data.attendre
import com.jalranor.powtv_mobile.data.model.AvatarsPowtv
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.theme.TvTheme
import com.jalranor.powtv_mobile.ui.viewmodel.ProfileSelectionViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.WhoIsWatchingViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** « Qui regarde ? » et choix de la playlist, sur le compte de test. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-rFR-w960dp-h540dp-land-television")
class TvProfileScreensTest {
    /**
     * Order 0 makes the repository rule the outer rule, so its setup runs before the compose rule
     * and its teardown runs after it.
     */
    @get:Rule(order = 0)
    val d = DepotsServeurLocal()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    /**
     * Looks up a string resource, so node matching follows the configured locale instead of fixed
     * text.
     */
    private fun texte(id: Int) = d.context.getString(id)

    /** Touches de la télécommande, reçues par l'élément qui a le focus. */
    private fun touches(vararg cles: Int) = cles.forEach { cle -> rule.onRoot().performKeyInput { pressKey(Key(cle)) } }

    /**
     * Le focus sur le premier profil : la rangée ne le donne pas elle-même (sa demande de focus
     * précède la mise en page des tuiles), la première touche le donne alors au premier profil.
     */
    private fun focusSurLePremierProfil() {
        // Presses right only when no node has focus. An extra press while a tile is already
        // focused would move focus one tile on and shift every later key sequence.
        if (rule.onAllNodes(isFocused()).fetchSemanticsNodes().isEmpty()) touches(DROITE)
    }

    @Test
    fun aProfileMadeWithAnAvatarAndGivenAPinOpensOnlyWithThatPin() {
        runBlocking { d.surLeCompte() }
        val qui = WhoIsWatchingViewModel(d.profils, d.session, d.playlists, d.lecture, d.distantes, d.activateur, d.context, d.client)
        var accueil = false
        rule.setContent {
            TvTheme { TvWhoIsWatchingScreen(onNavigateToHome = { accueil = true }, onSignOut = {}, modeGestion = false, viewModel = qui) }
        }
        // Waits for the profile list before looking for the existing profile's name on screen.
        attendre { qui.profils.value.isNotEmpty() }
        rule.onNodeWithText("Camille").assertExists()

        // Du premier profil à la tuile d'ajout ; dans l'éditeur, le focus est sur le premier avatar
        // de la première rubrique : on prend le deuxième.
        focusSurLePremierProfil()
        touches(DROITE, DROITE, CENTRE)
        // The avatar picked here is the one checked below as AvatarsPowtv.cle("heros", "ronin").
        touches(DROITE, CENTRE)
        rule.onNodeWithText(texte(R.string.name)).performTextInput("Léa")
        rule.onNodeWithText(texte(R.string.profile_pin)).performTextInput("1234")
        rule.onNodeWithText(texte(R.string.save)).performClick()
        // Puis le choix de ses playlists (toutes cochées d'office) : Valider.
        attendre { qui.profils.value.any { it.name == "Léa" } }
        rule.onNodeWithText(texte(R.string.choose_playlist)).assertExists()
        // Up then centre is expected to confirm the playlist chooser. The new profile must then
        // hold both account playlists, p-1 and p-2.
        touches(HAUT, CENTRE)
        attendre { qui.profils.value.single { it.name == "Léa" }.playlistIds.isNotEmpty() }
        val lea = qui.profils.value.single { it.name == "Léa" }
        assertEquals(AvatarsPowtv.cle("heros", "ronin") to setOf("p-1", "p-2"), lea.avatarKey to lea.playlistIds.toSet())

        assertEquals("1234", lea.pin)

        // The test expects the new profile one step right of the first, so right then centre opens
        // it, and its PIN brings up the unlock prompt.
        focusSurLePremierProfil()
        touches(DROITE, CENTRE)
        rule.onNodeWithText(texte(R.string.unlock)).assertExists()
        // A wrong PIN must leave the unlock prompt open and must not call the home callback.
        touches(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, CENTRE)
        rule.onNodeWithText(texte(R.string.unlock)).assertExists()
        assertFalse(accueil)
        touches(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, CENTRE)
        // The correct digits must lead to home, with a larger limit than the other waits. The
        // active remote profile must then be Léa.
        attendre(60_000) { accueil }
        assertEquals(lea.id, runBlocking { d.profils.activeProfile.first() }?.id)
    }

    @Test
    fun choosingAPlaylistMakesItActiveAndOpensHome() {
        runBlocking { d.surLeCompte() }
        val choix = ProfileSelectionViewModel(d.session, d.playlists, d.tmdb, d.lecture, d.distantes, d.profils, d.context)
        var accueil = false
        // Only the first callback is recorded, and the test treats it as reaching home.
        rule.setContent { TvTheme { TvProfileSelectionScreen({ accueil = true }, {}, {}, choix) } }
        // After surLeCompte the test expects two session profiles, one for each account playlist.
        attendre { choix.profiles.value.size == 2 }
        val m3u = choix.profiles.value.single { it.remotePlaylistId == "p-2" }
        // Checks first that the M3U playlist is not already active, so the later equality proves
        // the click changed it.
        assertNotEquals(m3u.id, runBlocking { d.session.activeProfileId.first() })
        rule.onNodeWithText("Démo Xtream").assertExists()
        rule.onNodeWithText("Liste M3U").performClick()
        attendre { accueil }
        assertEquals(m3u.id, runBlocking { d.session.activeProfileId.first() })
    }

    /**
     * Android key codes for the D-pad, which touches wraps into Compose Key values.
     */
    private companion object {
        const val DROITE = KeyEvent.KEYCODE_DPAD_RIGHT
        const val HAUT = KeyEvent.KEYCODE_DPAD_UP
        const val CENTRE = KeyEvent.KEYCODE_DPAD_CENTER
    }
}

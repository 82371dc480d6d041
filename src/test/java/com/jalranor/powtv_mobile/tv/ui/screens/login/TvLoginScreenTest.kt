/*
 * Tests the TV login screen against local-server repositories. ecran() builds fresh login and
 * pairing view models from the rule's repositories and sets the content, capturing the host View
 * so that qrCodeLu can draw the window into a bitmap, crop it to the QR node and decode it with
 * ZXing. The first test checks the account's playlists, the pairing code and that its QR code
 * decodes to the pairing URL, then picks a playlist. The second adds an Xtream account through the
 * form, checks that an empty password is refused and nothing is stored, then imports the added
 * account and inspects the active profile.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.login

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.jalranor.powtv_mobile.data.DepotsServeurLocal
import com.jalranor.powtv_mobile.data.attendre
import com.jalranor.powtv_mobile.data.attendreEcran
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.theme.TvTheme
import com.jalranor.powtv_mobile.ui.viewmodel.LoginViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.PairingViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Connexion : playlists du compte, ajout d'un compte Xtream, code d'appairage et son QR code. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-rFR-w960dp-h540dp-land-television")
class TvLoginScreenTest {
    @get:Rule(order = 0)
    val d = DepotsServeurLocal()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    /**
     * Set only by onLogin; both tests wait on it after choosing a playlist.
     */
    private var connecte = false
    private lateinit var login: LoginViewModel
    private lateinit var pairing: PairingViewModel
    /**
     * Captured during composition so that the window can be drawn into a bitmap later.
     */
    private lateinit var vue: View

    private fun ecran() {
        login = LoginViewModel(d.playlists, d.session, d.distantes, d.device, d.auth, d.tmdb, d.profils, d.activateur)
        pairing = PairingViewModel(d.supabase, d.device, d.auth, d.profils, d.distantes)
        // View models are created inside ecran(), so any repository state set up beforehand is
        // already in place when they start.
        rule.setContent { vue = LocalView.current; TvTheme { TvLoginScreen(onLogin = { connecte = true }, viewModel = login, pairing = pairing) } }
    }

    private fun texte(id: Int) = d.context.getString(id)

    /** Le QR code tel que l'écran le dessine (capture de la fenêtre à ses bornes), lu par zxing. */
    private fun qrCodeLu(): String {
        // Bounds are in window coordinates, the same origin the root view draws from, so they
        // index the capture directly.
        val cadre = rule.onNodeWithContentDescription(texte(R.string.add_playlist_qr)).fetchSemanticsNode().boundsInWindow
        val fenetre = vue.rootView
        // ARGB_8888 gives the packed int pixels that RGBLuminanceSource reads.
        val capture = Bitmap.createBitmap(fenetre.width, fenetre.height, Bitmap.Config.ARGB_8888)
        fenetre.draw(Canvas(capture))
        // toInt truncates the float bounds; for example, a 200 × 200 box yields 40,000 pixels.
        val (l, t, w, h) = listOf(cadre.left, cadre.top, cadre.width, cadre.height).map { it.toInt() }
        // With a stride of w, getPixels copies the w × h rectangle at (l, t) row by row; it throws
        // if the rectangle goes past the bitmap.
        val pixels = IntArray(w * h).also { capture.getPixels(it, 0, w, l, t, w, h) }
        // HybridBinarizer turns luminance into black and white; decode throws if no QR code is
        // found.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, h, pixels)))).text
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theAccountsPlaylistsThePairingCodeAndItsQrCodeShowAndChoosingAPlaylistImportsIt() {
        // Must run before ecran() so the new view models see the account.
        runBlocking { d.surLeCompte() }
        ecran()
        // Waits until both remote playlists are loaded and pairing has reached the Code state.
        attendre { login.remotePlaylists.value.size == 2 && pairing.etat.value is PairingViewModel.Etat.Code }
        val code = pairing.etat.value as PairingViewModel.Etat.Code
        rule.onNodeWithText(code.code).assertExists()
        rule.onNodeWithText(code.url!!).assertExists()
        // The QR code drawn on screen must encode exactly the URL shown as text.
        assertEquals(code.url, qrCodeLu())
        rule.onNodeWithText("Liste M3U").assertExists()

        rule.onNodeWithText("Démo Xtream").performClick()
        // attendreEcran polls for up to 60 s until onLogin is called.
        rule.attendreEcran(60_000) { connecte }
        // Choosing Démo Xtream must make the active profile point to remote playlist p-1.
        assertEquals("p-1", runBlocking { d.session.activeProfile.first() }!!.remotePlaylistId)
    }

    @Test
    fun anXtreamAccountIsAddedAndImportedAndOneWithAnEmptyFieldIsRefused() {
        // Only the device status is fetched here, so the account starts with no remote playlist.
        runBlocking { d.device.fetchStatus() }
        ecran()
        // The password is typed only when it is not empty, so the refused case leaves that field
        // blank.
        fun ajouter(motDePasse: String) {
            rule.onNodeWithText(texte(R.string.add_xtream_account)).performClick()
            rule.onNodeWithText(texte(R.string.playlist_name)).performTextInput("Salon")
            rule.onNodeWithText(texte(R.string.server_url_hint)).performTextInput(d.base)
            rule.onNodeWithText(texte(R.string.username)).performTextInput("demo")
            if (motDePasse.isNotEmpty()) rule.onNodeWithText(texte(R.string.password)).performTextInput(motDePasse)
            rule.onNodeWithText(texte(R.string.add)).performClick()
        }
        ajouter("demo123")
        attendre { login.remotePlaylists.value.isNotEmpty() }
        // single() also asserts that exactly one playlist was added.
        val ajoutee = login.remotePlaylists.value.single()

        ajouter("")
        // Message de LoginViewModel (sans ressource).
        rule.onNodeWithText("Utilisateur et mot de passe requis pour Xtream").assertExists()
        // After the refusal, the stored remote playlists are unchanged.
        assertEquals(listOf(ajoutee), runBlocking { d.distantes.getPlaylists() })
        // Refusé : le formulaire reste ouvert avec ce qui a été saisi.
        for (valeur in listOf("Salon", d.base, "demo")) rule.onNode(hasSetTextAction() and hasText(valeur)).assertExists()
        // Cancel is scrolled into view before the click, since the form can extend past the
        // visible area.
        rule.onNodeWithText(texte(R.string.cancel)).performScrollTo().performClick()

        rule.onNodeWithText("Salon").performClick()
        rule.attendreEcran(60_000) { connecte }
        val active = runBlocking { d.session.activeProfile.first() }!!
        // Checks the playlist id and the Xtream user name together in one pair comparison.
        assertEquals(ajoutee.id to "demo", active.remotePlaylistId to active.xtreamUsername)
        // Once the import is done, asking with all three flags true must return nothing missing.
        assertTrue(runBlocking { d.playlists.missingTypesForProfile(active.id, true, true, true) }.isEmpty())
    }
}

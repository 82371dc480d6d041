/*
 * Tests the TV playlist edit screen from the settings against the local-server repositories.
 * Blanking the name must show the required-name error and keep the screen open, and a new name
 * must be saved and close it. The ViewModel is built by hand with its own EpgRepository, and the
 * content is set only after the account is loaded.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.jalranor.powtv_mobile.data.DepotsServeurLocal
import com.jalranor.powtv_mobile.data.attendre
import com.jalranor.powtv_mobile.data.epg.EpgRepository
import com.jalranor.powtv_mobile.data.network.ResolveurDns
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.theme.TvTheme
import com.jalranor.powtv_mobile.ui.viewmodel.ProfileInfoEditViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Modification d'une playlist depuis les réglages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-rFR-w960dp-h540dp-land-television")
class TvProfileEditScreenTest {
    @get:Rule(order = 0)
    val d = DepotsServeurLocal()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    private fun texte(id: Int) = d.context.getString(id)

    /**
     * The save button can sit below the visible part of the form, so the scrollable container is
     * scrolled to it before the click.
     */
    private fun enregistrer() {
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(texte(R.string.save)))
        rule.onNodeWithText(texte(R.string.save)).performClick()
    }

    @Test
    fun anEmptyNameIsRefusedAndANewNameIsSaved() {
        runBlocking { d.surLeCompte() }
        // The playlist linked to remote id p-1 is the one edited. single fails if there is not
        // exactly one.
        val demo = runBlocking { d.session.profiles.first() }.single { it.remotePlaylistId == "p-1" }
        val epg = EpgRepository(d.session, d.db, d.db.epgDao(), d.context, ResolveurDns(d.settings))
        val edition = ProfileInfoEditViewModel(d.context, d.session, d.distantes, d.xtream, d.playlists, d.settings, d.lecture, epg)
        var retour = false
        rule.setContent { TvTheme { TvProfileEditScreen(demo.id, onBack = { retour = true }, viewModel = edition) } }
        attendre { edition.profile.value != null }

        // Finds the name field by its current value and empties it.
        rule.onNodeWithText(demo.name).performTextReplacement("")
        enregistrer()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(texte(R.string.profile_err_name_required)))
        rule.onNodeWithText(texte(R.string.profile_err_name_required)).assertExists()
        // The back callback stays unset, which shows that the refused save did not leave the
        // screen.
        assertFalse(retour)

        rule.onNode(hasScrollAction()).performScrollToNode(hasText(texte(R.string.playlist_name)))
        // The field is now empty, so its label is the only text left to match, and the field is
        // found by the label this time.
        rule.onNodeWithText(texte(R.string.playlist_name)).performTextReplacement("Salon")
        enregistrer()
        attendre { retour }
        // Reads the stored session profiles rather than the ViewModel, to confirm that the name
        // was persisted.
        assertEquals("Salon", runBlocking { d.session.profiles.first() }.single { it.id == demo.id }.name)
    }
}

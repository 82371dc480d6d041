/*
 * Tests the poster card and the update dialog composed under TvTheme on Robolectric. The poster
 * card is given no image, so the fallback poster is drawn; focusing it through a FocusRequester
 * should enlarge it and call onFocus, and a click should call onClick. The dialog tests check its
 * texts, that the update button takes focus by itself, that each button reaches its callback, and
 * that a mandatory update has no "later" button.
 */
package com.jalranor.powtv_mobile.tv.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.theme.TvTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-rFR-w960dp-h540dp-land-television")
class TvComponentsTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Resolved from the application context, so strings follow the fr-rFR qualifier of the test
     * configuration.
     */
    private fun texte(id: Int) = ApplicationProvider.getApplicationContext<android.content.Context>().getString(id)

    @Test
    fun focusedPosterCardGrowsAndReportsItsFocus_andAClickReachesOnClick() {
        val focus = FocusRequester()
        // Counts onFocus calls; exactly one is expected, so the click that follows must not report
        // focus again.
        var focalisee = 0
        var clics = 0
        rule.setContent {
            TvTheme {
                Box(Modifier.size(600.dp)) {
                    TvPosterCard(
                        title = "Dune (2021)",
                        imageUrl = null,
                        modifier = Modifier.size(200.dp, 300.dp).focusRequester(focus),
                        onClick = { clics++ },
                        onFocus = { focalisee++ },
                    )
                }
            }
        }
        // Sans image, l'affiche de repli montre le titre nettoyé et l'année.
        rule.onNodeWithText("2021").assertExists()
        val avant = rule.onNodeWithText("DUNE").getBoundsInRoot()
        rule.runOnIdle { focus.requestFocus() }
        val apres = rule.onNodeWithText("DUNE").getBoundsInRoot()
        // The focused card grows by 8 %: a label 100 dp wide at rest should measure 108 dp, within
        // 0.01 of the ratio.
        assertEquals(1.08f, (apres.right - apres.left).value / (avant.right - avant.left).value, 0.01f)
        rule.onNodeWithText("DUNE").performClick()
        rule.runOnIdle {
            assertEquals(1, focalisee)
            assertEquals(1, clics)
        }
    }

    @Test
    fun updateDialogShowsItsNotesAndFocusesUpdate_andItsTwoButtonsAct() {
        var majs = 0
        var fermetures = 0
        rule.setContent {
            TvTheme {
                TvUpdateDialog(
                    releaseNotes = "Lecteur plus rapide",
                    isMandatory = false,
                    isDownloading = false,
                    onUpdate = { majs++ },
                    onDismiss = { fermetures++ },
                )
            }
        }
        rule.onNodeWithText(texte(R.string.whats_new)).assertExists()
        rule.onNodeWithText("Lecteur plus rapide").assertExists()
        // Matches the clickable node that holds the label, since the Text node itself carries no
        // click action.
        val boutonMaj = rule.onNode(hasClickAction() and hasAnyDescendant(hasText(texte(R.string.update_now))))
        // The dialog may take focus after composition settles, so this polls for up to 3 s and
        // turns each failed assertion into false with runCatching.
        rule.waitUntil(3_000) { runCatching { boutonMaj.assertIsFocused() }.isSuccess }
        boutonMaj.performClick()
        // The second button should reach onDismiss only, leaving the update count at one.
        rule.onNodeWithText(texte(R.string.later)).performClick()
        rule.runOnIdle {
            assertEquals(1, majs)
            assertEquals(1, fermetures)
        }
    }

    @Test
    fun mandatoryUpdateOffersNoLaterButton() {
        rule.setContent {
            TvTheme {
                // Null release notes and a mandatory update: only the mandatory text and the
                // update button should appear.
                TvUpdateDialog(releaseNotes = null, isMandatory = true, isDownloading = false, onUpdate = {}, onDismiss = {})
            }
        }
        rule.onNodeWithText(texte(R.string.update_dialog_mandatory)).assertExists()
        rule.onNodeWithText(texte(R.string.update_now)).assertExists()
        // Without a way to dismiss, the "later" button must not be composed at all.
        rule.onNodeWithText(texte(R.string.later)).assertDoesNotExist()
    }
}

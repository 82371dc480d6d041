/*
 * Composes the settings and search screens on real view models taken from CatalogueDeTest, whose
 * files live in a TemporaryFolder and which is closed after each test. The settings test waits for
 * a formatted value, scrolls the list to the connection test and expects the message for a missing
 * playlist. The search test imports demo data first, types a query, waits for the best-result
 * section, then switches to the films filter and waits for that section to disappear.
 */
package com.jalranor.powtv_mobile.tv.ui.screens

import android.content.Context
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ApplicationProvider
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.screens.search.TvSearchScreen
import com.jalranor.powtv_mobile.tv.ui.screens.settings.TvSettingsScreen
import com.jalranor.powtv_mobile.tv.ui.theme.TvTheme
import com.jalranor.powtv_mobile.ui.viewmodel.CatalogueDeTest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Écrans Réglages et Recherche composés sur leurs ViewModels réels. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-rFR-w960dp-h540dp-land-television")
class EcransGrillesTest {
    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val dossier = TemporaryFolder()
    /**
     * Lazy so it is built inside the test, after the TemporaryFolder rule has created its root;
     * reading the root earlier throws.
     */
    private val c by lazy { CatalogueDeTest(dossier.root) }

    private fun texte(id: Int, vararg args: Any) = ApplicationProvider.getApplicationContext<Context>().getString(id, *args)

    /**
     * Substring and case-insensitive, so "mouettes" also matches "Le Bal des Mouettes".
     */
    private fun attendreTexte(t: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(t, substring = true, ignoreCase = true).fetchSemanticsNodes().isNotEmpty() }

    @After
    fun fermer() = c.fermer()

    @Test
    fun settingsRowsInCompiledFormShowTheirValues_andTheConnectionTestReportsMissingPlaylist() {
        val vm = c.reglages()
        // Every navigation callback is a no-op; only the view model matters here.
        rule.setContent { TvTheme { TvSettingsScreen({}, {}, {}, {}, { _, _, _ -> }, {}, viewModel = vm) } }
        attendreTexte(texte(R.string.seek_seconds, 10))
        val liste = rule.onNode(hasScrollToNodeAction())
        // The list only composes rows near the viewport, so it must be scrolled before the
        // connection-test row can be found and clicked.
        liste.performScrollToNode(hasText(texte(R.string.conn_test)))
        rule.onNodeWithText(texte(R.string.dns_system)).assertExists()
        rule.onNodeWithText(texte(R.string.conn_test)).performClick()
        // No playlist was imported in this test, so the connection test should report a missing
        // source.
        attendreTexte(texte(R.string.conn_test_no_source))
    }

    @Test
    fun searchShowsTheBestResultThenTheFilmsGrid() {
        // Imported before composition so the search has demo titles to find.
        runBlocking { c.importerDemo() }
        rule.setContent { TvTheme { TvSearchScreen({ _, _ -> }, {}, {}, viewModel = c.recherche()) } }
        rule.onNode(hasSetTextAction()).performTextInput("Mouettes")
        attendreTexte(texte(R.string.search_best))
        rule.onNodeWithText("Le Bal des Mouettes").assertExists()
        rule.onNodeWithText(texte(R.string.search_movies)).performClick()
        // Switching to the films filter removes the best-result section; waiting for it to vanish
        // shows the switch took effect.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(texte(R.string.search_best)).fetchSemanticsNodes().isEmpty() }
        attendreTexte("mouettes")
    }
}

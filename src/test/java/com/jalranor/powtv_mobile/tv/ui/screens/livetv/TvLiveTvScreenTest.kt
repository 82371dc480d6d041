package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.jalranor.powtv_mobile.tv.ui.theme.TvTheme
import com.jalranor.powtv_mobile.ui.viewmodel.CatalogueDemo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-rFR-w960dp-h540dp-land-television")
class TvLiveTvScreenTest {
    @get:Rule(order = 0)
    val dossier = TemporaryFolder()
    private lateinit var demo: CatalogueDemo

    // Le catalogue est fermé après l'écran, dont les requêtes en cours visent sa base.
    @get:Rule(order = 1)
    val catalogue = object : ExternalResource() {
        override fun before() {
            demo = CatalogueDemo(dossier.root)
        }

        override fun after() = demo.close()
    }

    @get:Rule(order = 2)
    val rule = createComposeRule()

    @Test
    fun theScreenListsTheCatalogueChannelsAndPlaysTheOneClicked() {
        val joues = mutableListOf<String>()
        rule.setContent { TvTheme { TvLiveTvScreen(onPlayChannel = { joues += it }, viewModel = demo.viewModel) } }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Horizon TV").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("Horizon TV")[0].performClick()
        rule.runOnIdle { assertEquals(listOf("${demo.base}live/demo/demo123/102.ts"), joues) }
    }
}

package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import android.view.KeyEvent
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.unit.dp
import com.jalranor.powtv_mobile.tv.ui.theme.TvTheme
import com.jalranor.powtv_mobile.ui.viewmodel.CatalogueDemo
import com.jalranor.powtv_mobile.ui.viewmodel.attendre
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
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

    /**
     * Sur Canal Azur (rattrapage), la barre latérale repliée de l'écran principal (72 + 24 dp) à
     * gauche : les actions du panneau et d'un programme se lisent en entier et se prennent au D-pad.
     */
    @Test
    @Config(qualifiers = "fr-rFR-w960dp-h540dp-land-television")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun onCanalAzurReplayPlaysTheTimeshift_ChainesPlaysTheChannelChosen_andAProgrammeIsRecorded() {
        val vm = demo.viewModel
        val joues = mutableListOf<String>()
        rule.setContent {
            TvTheme { TvLiveTvScreen(onPlayChannel = { joues += it }, modifier = Modifier.padding(start = 96.dp), viewModel = vm) }
        }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Replay").fetchSemanticsNodes().isNotEmpty() }
        listOf("Guide complet", "Replay", "Chaînes").forEach(::enEntier)
        val azur = vm.channels.value.first { it.name == "Canal Azur" }
        val suivant = runBlocking { vm.programs(azur) }.first { it.start > System.currentTimeMillis() }

        // Replay, sous le Guide complet : le programme en cours depuis son début.
        rule.onNode(hasClickAction() and hasAnyDescendant(hasText("Guide complet"))).requestFocus()
        touches(BAS, CENTRE)
        rule.waitUntil(5_000) { joues.isNotEmpty() }
        val replay = joues.single()
        assertTrue(replay, replay.startsWith("${demo.base}timeshift/demo/demo123/") && replay.endsWith("/101.ts"))

        // Sous Chaînes, la liste des programmes commence au programme en cours ; le suivant : Enregistrer.
        touches(BAS, BAS, BAS)
        focusSur(HEURE.format(Instant.ofEpochMilli(suivant.start)))
        touches(CENTRE)
        listOf("Ajouter un rappel", "Enregistrer").forEach(::enEntier)
        focusSur("Ajouter un rappel")
        touches(BAS, CENTRE)
        // Les clés arrivent par la boucle principale, que attendre() fait tourner (waitUntil non).
        attendre(vm.scheduledKeys) { it == setOf("${azur.streamUrl}|${suivant.start}") }

        // Chaînes ouvre la liste rapide, sur la chaîne en cours ; la suivante est jouée.
        rule.onNode(hasClickAction() and hasAnyDescendant(hasText("Chaînes"))).requestFocus()
        touches(CENTRE)
        focusSur("Canal Azur")
        touches(BAS, CENTRE)
        rule.runOnIdle { assertEquals(listOf(replay, "${demo.base}live/demo/demo123/102.ts"), joues) }
    }

    /** Touches de la télécommande, reçues par l'élément qui a le focus. */
    private fun touches(vararg cles: Int) = cles.forEach { cle -> rule.onRoot().performKeyInput { pressKey(Key(cle)) } }

    private fun focusSur(texte: String) = rule.onNode(isFocused()).assert(hasAnyDescendant(hasText(texte)))

    /** [texte] est affiché, et rien de lui n'est rogné. */
    private fun enEntier(texte: String) {
        val n = rule.onNodeWithText(texte).assertIsDisplayed().fetchSemanticsNode()
        assertTrue(texte, n.boundsInWindow.width >= n.size.width && n.boundsInWindow.height >= n.size.height)
    }

    private companion object {
        const val BAS = KeyEvent.KEYCODE_DPAD_DOWN
        const val CENTRE = KeyEvent.KEYCODE_DPAD_CENTER
        val HEURE: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
    }
}

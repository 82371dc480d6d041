/*
 * Checks two TV Material 3 components under TvTheme on Robolectric, using a television landscape
 * configuration and French strings. The button test reads its state through its own label: the
 * label text is chosen from the current content colour, so finding "repos" or "focus" shows which
 * colour set applies. It then compares the label's width before and after focus to check the
 * scale, and counts clicks from the centre key and from a touch. The drawer test moves focus
 * between a button inside the drawer and one in the content, and reads the drawer state from the
 * drawer button's label.
 */
package com.jalranor.powtv_mobile.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.graphics.SolidColor
import androidx.tv.material3.DrawerState
import androidx.tv.material3.DrawerValue
import androidx.tv.material3.ModalNavigationDrawer
import androidx.tv.material3.rememberDrawerState
import kotlinx.coroutines.runBlocking
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.tv.ui.theme.TvTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The qualifiers pick the television, landscape, 960×540 dp resources, so the theme and components
 * resolve as on a TV.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-rFR-w960dp-h540dp-land-television")
class TvMaterialTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * performKeyInput and pressKey are experimental test APIs and need this opt-in.
     */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun focusedButtonTakesItsFocusedColoursAndScale_andAClickReachesOnClick() {
        val focus = FocusRequester()
        // Incremented by onClick and read inside runOnIdle, after the queued clicks have been
        // handled.
        var clics = 0
        rule.setContent {
            TvTheme {
                Box(Modifier.size(400.dp)) {
                    // Red is only passed as the fourth colour, so the label can show "focus" only
                    // when the button hands that colour to its content.
                    Button(
                        onClick = { clics++ },
                        modifier = Modifier.focusRequester(focus),
                        scale = ButtonDefaults.scale(focusedScale = 1.5f),
                        colors = ButtonDefaults.colors(Color.Black, Color.White, Color.White, Color.Red),
                    ) {
                        // Recomposes when focus changes the content colour, so the same node is
                        // found under a different text after focus.
                        Text(if (LocalContentColor.current == Color.Red) "focus" else "repos")
                    }
                }
            }
        }
        // Width at rest, taken before any focus request.
        val avant = rule.onNodeWithText("repos").getBoundsInRoot()
        rule.runOnIdle { focus.requestFocus() }
        val apres = rule.onNodeWithText("focus").getBoundsInRoot()
        // The bounds in root include the focus scale, so a 100 dp wide label at rest should
        // measure 150 dp once focused, a ratio of 1.5 within 0.01.
        assertEquals(1.5f, (apres.right - apres.left).value / (avant.right - avant.left).value, 0.01f)
        // La touche centrale de la télécommande, puis un appui tactile.
        rule.onNodeWithText("focus").performKeyInput { pressKey(Key.DirectionCenter) }
        rule.onNodeWithText("focus").performClick()
        // Two clicks: one from the centre key, one from the touch.
        rule.runOnIdle { assertEquals(2, clics) }
    }

    /**
     * The drawer label shows the DrawerValue passed to drawerContent, so each text lookup checks
     * the state the drawer is drawing.
     */
    @Test
    fun theDrawerOpensWhenTheFocusEntersItAndClosesWhenItLeaves() {
        val tiroir = FocusRequester()
        val contenu = FocusRequester()
        // Assigned during composition so the test can read and set the drawer state from outside
        // the composable.
        lateinit var etat: DrawerState
        rule.setContent {
            TvTheme {
                etat = rememberDrawerState(DrawerValue.Closed)
                ModalNavigationDrawer(
                    drawerState = etat,
                    scrimBrush = SolidColor(Color.Black),
                    drawerContent = { valeur ->
                        Button(onClick = {}, modifier = Modifier.focusRequester(tiroir)) { Text("tiroir $valeur") }
                    },
                ) {
                    Button(onClick = {}, modifier = Modifier.padding(start = 300.dp).focusRequester(contenu)) { Text("contenu") }
                }
            }
        }
        rule.onNodeWithText("tiroir Closed").assertExists()
        // Focus entering the drawer is the only cause of the opening checked here; nothing sets
        // the state directly.
        rule.runOnIdle { tiroir.requestFocus() }
        rule.onNodeWithText("tiroir Open").assertExists()
        rule.runOnIdle { contenu.requestFocus() }
        // Moving focus to the content closes the drawer again.
        rule.onNodeWithText("tiroir Closed").assertExists()
        // Checks the state object itself, not only the label.
        rule.runOnIdle { assertEquals(DrawerValue.Closed, etat.currentValue) }
        // setValue suspends, hence runBlocking; this opens the drawer without moving focus.
        runBlocking { etat.setValue(DrawerValue.Open) }
        rule.onNodeWithText("tiroir Open").assertExists()
    }
}

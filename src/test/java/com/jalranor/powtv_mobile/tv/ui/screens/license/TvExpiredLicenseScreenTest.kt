/*
 * Renders two screens against the local server in one composition: the expired-licence screen, fed
 * by the device repository's fetched status, and the auth-error screen, fed by a second
 * DeviceRepository whose stored key the server refuses. A state flag switches between them, and
 * one counter checks that each screen's button calls its callback exactly once.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.license

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jalranor.powtv_mobile.data.DepotsServeurLocal
import com.jalranor.powtv_mobile.data.device.DeviceRepository
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.theme.TvTheme
import com.jalranor.powtv_mobile.ui.viewmodel.LicenseViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Licence refusée et clé refusée : ce que le serveur a répondu, et le bouton qui renvoie au lancement. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-rFR-w960dp-h540dp-land-television")
class TvExpiredLicenseScreenTest {
    @get:Rule(order = 0)
    val d = DepotsServeurLocal()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    @Test
    fun bothScreensShowTheServersAnswerAndTheirButtonGoesBackToTheStart() {
        // Fetching fills licence; its message and status are the texts the first screen must show.
        runBlocking { d.device.fetchStatus() }
        val verdict = d.device.licence.value!!
        // Un appareil connu du serveur qui présente une autre clé : le serveur la refuse.
        d.context.getSharedPreferences("appareil", Context.MODE_PRIVATE).edit()
            .putString("mac_address", "02:00:00:00:00:01").putString("device_key", "autre-cle").commit()
        // Built after the preferences are committed. commit() writes synchronously, so the MAC
        // address and key are already stored when this repository is created.
        val refuse = DeviceRepository(d.supabase, d.context)
        assertEquals(DeviceRepository.STATUT_ERREUR_AUTH, runBlocking { refuse.fetchStatus() })

        val expiree = LicenseViewModel(d.device, d.auth)
        val cle = LicenseViewModel(refuse, d.auth)
        // Kept in compose state so that flipping it recomposes the content and swaps the screens.
        var cleRefusee by mutableStateOf(false)
        // Shared by both screens: 1 after the first button, 2 after the second.
        var relances = 0
        rule.setContent {
            TvTheme { if (cleRefusee) TvAuthErrorScreen({ relances++ }, cle) else TvExpiredLicenseScreen({ relances++ }, expiree) }
        }
        rule.onNodeWithText(verdict.message!!).assertExists()
        rule.onNodeWithText(verdict.status!!).assertExists()
        rule.onNodeWithText(d.device.macAddress).assertExists()
        rule.onNodeWithText(d.context.getString(R.string.check_status)).performClick()
        rule.runOnIdle { assertEquals(1, relances) }

        // The following finders wait for the rule to go idle, so they see the recomposed
        // auth-error screen.
        cleRefusee = true
        rule.onNodeWithText(d.context.getString(R.string.device_key_error_server)).assertExists()
        // The second screen shows the MAC address written to the preferences, not the one from the
        // main device repository.
        rule.onNodeWithText("02:00:00:00:00:01").assertExists()
        rule.onNodeWithText(d.context.getString(R.string.retry)).performClick()
        rule.runOnIdle { assertEquals(2, relances) }
    }
}

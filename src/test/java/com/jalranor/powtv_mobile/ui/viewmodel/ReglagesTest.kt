/*
 * Checks the settings view model's connection test: it reports reachable for an active Xtream
 * profile aimed at the test catalogue's base address, then refused once that profile points at a
 * closed local port.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.ui.viewmodel.SettingsViewModel.TestConnexion
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReglagesTest {
    @get:Rule
    val dossier = TemporaryFolder()
    /**
     * Lazy so the catalogue is built after the rule has created the folder, since reading
     * dossier.root earlier throws.
     */
    private val c by lazy { CatalogueDeTest(dossier.root) }

    @After
    fun fermer() = c.fermer()

    @Test
    fun connectionTestReachesTheLocalServerAndReportsARefusedConnection() {
        val vm = c.reglages()
        val profil = Profile("p1", "Démo", 0, LoginType.XTREAM, xtreamBaseUrl = c.base, xtreamUsername = "demo", xtreamPassword = "demo123")
        runBlocking { c.session.addProfile(profil, setActive = true) }
        vm.testerConnexion()
        c.attendre { vm.testConnexion.value is TestConnexion.Joignable }

        // Un port local que plus rien n'écoute.
        val port = ServerSocket(0).use { it.localPort }
        // The ServerSocket bound to port 0 is closed by use, so this port has no listener and the
        // attempt meets a closed port.
        runBlocking { c.session.updateProfile(profil.copy(xtreamBaseUrl = "http://127.0.0.1:$port")) }
        vm.testerConnexion()
        c.attendre { vm.testConnexion.value is TestConnexion.Injoignable }
        assertEquals(TestConnexion.Injoignable(TestConnexion.Cause.REFUSE), vm.testConnexion.value)
    }
}

/*
 * Walks the app's start-up flows through their ViewModels, with no UI, on repositories from the
 * DepotsServeurLocal rule. The flows are splash and licence check, language and guide flags, email
 * login with Xtream import, device pairing, playlist switching, profile creation with a PIN,
 * playlist selection and deletion, linking a local playlist to the account, playlist editing and
 * the update check. Each test builds the ViewModel it needs, triggers an action, waits with
 * attendre on its StateFlows or callbacks, then reads the repositories. Where a step depends on
 * time, the wait condition advances the Robolectric main looper.
 */
package com.jalranor.powtv_mobile.ui

import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.os.Looper
import com.jalranor.powtv_mobile.data.DepotsServeurLocal
import com.jalranor.powtv_mobile.data.attendre
import com.jalranor.powtv_mobile.core.R
import com.jalranor.powtv_mobile.data.epg.EpgRepository
import com.jalranor.powtv_mobile.data.model.AvatarsPowtv
import com.jalranor.powtv_mobile.data.model.ProfilDistant
import com.jalranor.powtv_mobile.data.network.ResolveurDns
import com.jalranor.powtv_mobile.ui.viewmodel.ProfileInfoEditViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.ProfileSelectionViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.WhoIsWatchingViewModel
import com.jalranor.powtv_mobile.data.device.SourceInstallation
import com.jalranor.powtv_mobile.data.model.AuthRequest
import com.jalranor.powtv_mobile.data.model.ImportProgress
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.data.update.UpdateDownloader
import com.jalranor.powtv_mobile.data.update.UpdateRepository
import com.jalranor.powtv_mobile.ui.viewmodel.GuideAccueilViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.LanguageSelectViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.LicenseViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.LoginState
import com.jalranor.powtv_mobile.ui.viewmodel.LoginViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.PairingViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.PlaylistSwitchViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.SplashDestination
import com.jalranor.powtv_mobile.ui.viewmodel.SplashViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.UpdateViewModel
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Écrans du démarrage, par leurs ViewModels et les dépôts de l'appli, contre le serveur local. */
@RunWith(RobolectricTestRunner::class)
class ParcoursDemarrageTest {
    /**
     * Provides the context, base URL, repositories and services that each test below uses.
     */
    @get:Rule
    val d = DepotsServeurLocal()

    @Test
    fun splashEndsOnExpiredBecauseTheLicenceIsRefusedAndARecheckDoesNotPassIt() {
        val splash = SplashViewModel(d.session, d.device, d.auth, d.settings, d.playlists, d.distantes, d.profils,
            SourceInstallation(d.context, d.supabase, d.device))
        splash.decideDestination(showSplash = true)
        // Le temps minimal du splash passe avec l'horloge du fil principal.
        attendre { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); splash.destination.value != null }
        // The licence is refused, so the splash is expected to end on Expired with an invalid
        // stored licence.
        assertEquals(SplashDestination.Expired, splash.destination.value)
        assertFalse(d.device.licence.value!!.valid)

        val licence = LicenseViewModel(d.device, d.auth)
        var passe = false
        // The callback runs only if the recheck passes. It must still be unset once verification
        // ends.
        licence.reverifier { passe = true }
        attendre { !licence.verification.value }
        assertFalse(passe)
    }

    @Test
    fun languageAndWelcomeGuideAreStoredAndNotAskedAgain() {
        // Stores the choice. The next line polls the settings until both flags read as expected.
        LanguageSelectViewModel(d.settings).confirm("fr")
        // La langue choisie, le guide est à montrer une fois.
        attendre { runBlocking { d.settings.isLanguageChosen() && !d.settings.isGuideSeen() } }

        var termine = false
        GuideAccueilViewModel(d.settings).terminer { termine = true }
        attendre { termine }
        // After terminer calls back, both the language flag and the guide flag must be stored.
        assertTrue(runBlocking { d.settings.isLanguageChosen() && d.settings.isGuideSeen() })
    }

    @Test
    fun loginWithTheAccountsXtreamPlaylistImportsIt() = runBlocking {
        d.device.fetchStatus()
        val login = LoginViewModel(d.playlists, d.session, d.distantes, d.device, d.auth, d.tmdb, d.profils, d.activateur)
        // Email login loads the account's remote playlists, which the next wait observes.
        login.loginWithEmail("test@exemple.fr", "motdepasse")
        attendre { login.remotePlaylists.value.isNotEmpty() }
        // Carte de la playlist Xtream du compte, comme l'écran la charge.
        val demo = login.remotePlaylists.value.single { it.type == "xtream" }
        // Imports the xtream playlist using the card's url, credentials, name and id. Null
        // credentials become empty strings.
        login.loginXtream(demo.url, demo.username.orEmpty(), demo.password.orEmpty(), demo.name, 1, demo.id, true)
        // Waits for either outcome, so an error fails on the equality below rather than by
        // timeout.
        attendre(60_000) { login.loginState.value.let { it == LoginState.Success || it is LoginState.Error } }
        assertEquals(LoginState.Success, login.loginState.value)

        val active = d.session.activeProfile.first()!!
        assertEquals(demo.id to "demo", active.remotePlaylistId to active.xtreamUsername)
        // The EPG URL is expected to be the base without its trailing slash, plus xmltv.php and
        // the credentials.
        assertEquals("${d.base.trimEnd('/')}/xmltv.php?username=demo&password=demo123", active.epgUrl)
        // No content type is expected to be missing after the import, with all three flags passed
        // as true.
        assertTrue(d.playlists.missingTypesForProfile(active.id, true, true, true).isEmpty())
    }

    @Test
    fun aPairingCodeConfirmedOnTheWebsiteLinksTheDevice() = runBlocking {
        val pairing = PairingViewModel(d.supabase, d.device, d.auth, d.profils, d.distantes)
        pairing.demarrer()
        attendre { pairing.etat.value is PairingViewModel.Etat.Code }
        val code = pairing.etat.value as PairingViewModel.Etat.Code

        // Sur le site, le compte connecté valide le code du QR.
        val jeton = d.supabase.loginWithEmail("", AuthRequest("test@exemple.fr", "motdepasse")).body()!!.accessToken
        // Posting to the code's URL as the logged-in account confirms the code. The server must
        // answer 200.
        d.client.newCall(Request.Builder().url(code.url!!).header("Authorization", "Bearer $jeton").post("".toRequestBody()).build())
            .execute().use { assertEquals(200, it.code) }

        // L'attente du code avance avec l'horloge du fil principal.
        attendre { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); pairing.etat.value == PairingViewModel.Etat.Lie }
        // Once linked, the account user, its single remote profile Camille and both account
        // playlists are expected locally.
        assertEquals("test@exemple.fr", d.auth.currentUser.value!!.email)
        assertEquals(listOf("Camille"), d.profils.getProfiles().map { it.name })
        assertEquals(setOf("Démo Xtream", "Liste M3U"), d.session.profiles.first().map { it.name }.toSet())
    }

    @Test
    fun switchingPlaylistMakesItActiveAndReportsItsLoading() = runBlocking {
        // salon is an M3U playlist and starts active. demo is an Xtream playlist whose base URL
        // has its trailing slash trimmed.
        val salon = Profile("salon", "Salon", 1, LoginType.M3U, m3uUrl = "${d.base}get.php?username=demo&password=demo123&type=m3u_plus")
        val demo = Profile("demo", "Démo", 2, LoginType.XTREAM, xtreamBaseUrl = d.base.trimEnd('/'),
            xtreamUsername = "demo", xtreamPassword = "demo123")
        d.session.addProfile(salon, setActive = true)
        d.session.addProfile(demo)
        val bascule = PlaylistSwitchViewModel(d.session, d.profils, d.activateur)
        attendre { bascule.playlists.value.size == 2 && bascule.activePlaylistId.value == "salon" }

        // Thread-safe list, because the collectors append to it while the test thread reads it.
        val vus = CopyOnWriteArrayList<Any>()
        // Unconfined collectors under d.job record every non-null progress and name emitted during
        // the switch.
        val suivi = CoroutineScope(Dispatchers.Unconfined + d.job)
        suivi.launch { bascule.syncProgress.collect { if (it != null) vus += it } }
        suivi.launch { bascule.syncingName.collect { if (it != null) vus += it } }
        bascule.switchTo(demo)
        attendre(60_000) { bascule.activePlaylistId.value == "demo" && !bascule.basculeEnCours.value }

        // The switch must have reported the target's name and at least one ImportProgress, and the
        // progress must be back to null once it is done.
        assertTrue("Démo" in vus && vus.any { it is ImportProgress })
        assertEquals(null, bascule.syncProgress.value)
        assertTrue(d.playlists.missingTypesForProfile("demo", true, true, true).isEmpty())
    }

    @Test
    fun aWhoIsWatchingProfileWithAPinIsGivenAPlaylistAndEntersWithIt() = runBlocking {
        d.surLeCompte()
        val demo = d.session.profiles.first().single { it.remotePlaylistId == "p-1" }
        val qui = WhoIsWatchingViewModel(d.profils, d.session, d.playlists, d.lecture, d.distantes, d.activateur, d.context, d.client)
        // The account starts with the single remote profile Camille.
        attendre { qui.profils.value.map { it.name } == listOf("Camille") }

        var lea: ProfilDistant? = null
        // Creates Léa with an avatar key, the value 1 and PIN 1234. The callback returns the
        // created profile.
        qui.enregistrer(null, "Léa", AvatarsPowtv.cle("heros", "magma"), 1, "1234") { lea = it }
        attendre { lea != null }
        // The PIN check is exact: 0000 is refused and 1234 is accepted.
        assertFalse(qui.verifierPin(lea!!, "0000"))
        assertTrue(qui.verifierPin(lea!!, "1234"))
        var attribuee = false
        // Assigns the local playlist linked to p-1 by its local id. The server copy then lists the
        // remote id p-1.
        qui.attribuerPlaylists(lea!!, listOf(demo.id)) { attribuee = true }
        attendre { attribuee }
        val leaServeur = qui.profils.value.single { it.name == "Léa" }
        assertEquals(listOf("p-1"), leaServeur.playlistIds)

        var entree = false
        // Choosing Léa must make her the active remote profile, make her playlist the active
        // session profile and import its content.
        qui.choisir(leaServeur) { entree = true }
        attendre(60_000) { entree }
        assertEquals(leaServeur.id, d.profils.activeProfile.first()?.id)
        assertEquals(demo.id, d.session.activeProfileId.first())
        assertTrue(d.playlists.missingTypesForProfile(demo.id, true, true, true).isEmpty())
    }

    @Test
    fun profileSelectionActivatesAPlaylistAndDeletesOneFromTheAccount() = runBlocking {
        d.surLeCompte()
        val choix = ProfileSelectionViewModel(d.session, d.playlists, d.tmdb, d.lecture, d.distantes, d.profils, d.context)
        // Waits for both account playlists and for the ViewModel's sync flag to drop.
        attendre { choix.profiles.value.size == 2 && !choix.synchro.value }
        val (demo, liste) = listOf("p-1", "p-2").map { id -> choix.profiles.value.single { it.remotePlaylistId == id } }
        var choisi = false
        choix.selectProfile(demo) { choisi = true }
        attendre { choisi }
        assertEquals(demo.id, d.session.activeProfileId.first())

        // Deleting the M3U playlist removes it locally and from the account, which leaves p-1 as
        // the only remote playlist.
        choix.deleteProfile(liste)
        attendre { choix.profiles.value.size == 1 }
        assertEquals(listOf("p-1"), d.distantes.getPlaylists()!!.map { it.id })
    }

    @Test
    fun aLocalPlaylistThatTheAccountAlreadyHoldsIsLinkedToItOnce() = runBlocking {
        // A local Xtream playlist with the same server and credentials exists before surLeCompte.
        // It must end up as the only profile linked to p-1.
        d.session.addProfile(Profile("local", "Démo", 1, LoginType.XTREAM, xtreamBaseUrl = d.base, xtreamUsername = "demo", xtreamPassword = "demo123"), setActive = true)
        d.surLeCompte()
        assertEquals(listOf("local"), d.session.profiles.first().filter { it.remotePlaylistId == "p-1" }.map { it.id })
    }

    @Test
    fun editingAPlaylistChecksNewXtreamCredentialsAndSavesOnTheAccountToo() = runBlocking {
        d.surLeCompte()
        val demo = d.session.profiles.first().single { it.remotePlaylistId == "p-1" }
        val epg = EpgRepository(d.session, d.db, d.db.epgDao(), d.context, ResolveurDns(d.settings))
        val edition = ProfileInfoEditViewModel(d.context, d.session, d.distantes, d.xtream, d.playlists, d.settings, d.lecture, epg)
        edition.charger(demo.id)
        attendre { edition.profile.value != null }

        var fait = false
        // With a wrong password, the ViewModel must report the credentials error, and the stored
        // password must stay demo123.
        edition.enregistrer("Démo", demo.xtreamBaseUrl!!, "demo", "faux", null, 0, true, true, true) { fait = true }
        // Waits for the saving flag to drop, then reads the error.
        attendre { !edition.enregistrement.value }
        assertEquals(R.string.echec_playlist_identifiants, edition.erreur.value)
        assertEquals("demo123", d.session.profiles.first().single { it.id == demo.id }.xtreamPassword)

        edition.enregistrer("Salon", demo.xtreamBaseUrl!!, "demo", "demo123", null, 1, true, true, false) { fait = true }
        attendre { fait }
        val enregistre = d.session.profiles.first().single { it.id == demo.id }
        // The second save, with the right password, passes 1 and false. These must come back as
        // epgOffsetHours and showSeries, along with the new name.
        assertEquals(Triple("Salon", 1, false), Triple(enregistre.name, enregistre.epgOffsetHours, enregistre.showSeries))
        // The new name is also sent to account playlist p-1.
        assertEquals("Salon", d.distantes.getPlaylists()!!.single { it.id == "p-1" }.name)
    }

    @Test
    fun updateCheckNamesTheServersUpdate() {
        // Le contrôle ne se fait que pour une installation Fire TV : un contexte de ce nom.
        val fireTv = object : ContextWrapper(d.context) {
            override fun getPackageName() = d.context.packageName + ".firetv"
        }
        shadowOf(d.context.packageManager).installPackage(PackageInfo().apply { packageName = fireTv.packageName; versionCode = 3 })
        val maj = UpdateViewModel(UpdateRepository(d.supabase, fireTv), UpdateDownloader(d.context), d.distantes)
        maj.checkForUpdate()
        attendre { maj.updateInfo.value != null }
        // The update info must carry the server's download URL for the update file.
        assertTrue(maj.updateInfo.value!!.downloadUrl!!.endsWith("/storage/v1/object/public/maj/powtv-maj.apk"))
    }
}

package com.jalranor.powtv_mobile.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.jalranor.powtv_mobile.data.attendre
import com.jalranor.powtv_mobile.core.R
import com.jalranor.powtv_mobile.data.api.XtreamApiService
import com.jalranor.powtv_mobile.data.epg.EpgRepository
import com.jalranor.powtv_mobile.data.model.AvatarsPowtv
import com.jalranor.powtv_mobile.data.model.ProfilDistant
import com.jalranor.powtv_mobile.data.network.ResolveurDns
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.ui.viewmodel.ProfileInfoEditViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.ProfileSelectionViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.WhoIsWatchingViewModel
import com.jalranor.powtv_mobile.data.auth.AuthRepository
import com.jalranor.powtv_mobile.data.device.DeviceRepository
import com.jalranor.powtv_mobile.data.device.SourceInstallation
import com.jalranor.powtv_mobile.data.local.AppDatabase
import com.jalranor.powtv_mobile.data.model.AuthRequest
import com.jalranor.powtv_mobile.data.model.ImportProgress
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.network.ServeurDeBase
import com.jalranor.powtv_mobile.data.repository.ActivateurDePlaylist
import com.jalranor.powtv_mobile.data.repository.PlaylistMatcher
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistSyncManager
import com.jalranor.powtv_mobile.data.repository.SupabasePlaylistRepository
import com.jalranor.powtv_mobile.data.repository.TmdbRepository
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.session.UserProfileRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.data.update.UpdateDownloader
import com.jalranor.powtv_mobile.data.update.UpdateRepository
import com.jalranor.powtv_mobile.di.NetworkModule
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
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
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Écrans du démarrage, par leurs ViewModels et les dépôts de l'appli, contre le serveur local. */
@RunWith(RobolectricTestRunner::class)
class ParcoursDemarrageTest {
    @get:Rule
    val dossier = TemporaryFolder()
    private val serveur = ServeurLocal()
    private val job = Job()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val client = OkHttpClient()
    private lateinit var base: String

    // Les dépôts, construits comme le composant de l'appli les construit.
    private lateinit var db: AppDatabase
    private lateinit var session: SessionRepository
    private lateinit var settings: SettingsRepository
    private lateinit var device: DeviceRepository
    private lateinit var profils: UserProfileRepository
    private lateinit var auth: AuthRepository
    private lateinit var tmdb: TmdbRepository
    private lateinit var playlists: PlaylistRepository
    private lateinit var distantes: SupabasePlaylistRepository
    private lateinit var activateur: ActivateurDePlaylist
    private lateinit var lecture: PlaybackRepository
    private lateinit var xtream: XtreamApiService
    private val supabase get() = NetworkModule.provideSupabaseService(NetworkModule.provideRetrofit(Gson(), client))

    @Before
    fun demarrer() {
        base = serveur.start(0)
        System.setProperty(ServeurDeBase.PROPRIETE, base)
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val scope = CoroutineScope(Dispatchers.IO + job)
        fun store(nom: String) = PreferenceDataStoreFactory.create(scope = scope) { File(dossier.root, "$nom.preferences_pb") }
        val sessionStore = store("session")
        val retrofit = NetworkModule.provideRetrofit(Gson(), client)
        xtream = NetworkModule.provideXtreamApiService(retrofit)
        val playbackStore = store("playback")
        db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        session = SessionRepository(sessionStore)
        settings = SettingsRepository(store("settings"), sessionStore)
        device = DeviceRepository(supabase, context)
        profils = UserProfileRepository(sessionStore, supabase, device, session)
        auth = AuthRepository(supabase, device, profils, context)
        tmdb = TmdbRepository(NetworkModule.provideTmdbApiService(retrofit), store("tmdb_cache"), context)
        val sync = PlaylistSyncManager(xtream, client, client, db, db.playlistDao(), Gson(), settings, session, context)
        playlists = PlaylistRepository(xtream, client, client, db.playlistDao(), db, Gson(), settings, session, sync,
            PlaylistMatcher(), playbackStore, sessionStore, context)
        distantes = SupabasePlaylistRepository(supabase, device, auth, session, playlists, sessionStore)
        activateur = ActivateurDePlaylist(playlists, tmdb)
        lecture = PlaybackRepository(playbackStore, sessionStore, session)
    }

    @After
    fun arreter() {
        db.close()
        job.cancel()
        serveur.stop()
        System.clearProperty(ServeurDeBase.PROPRIETE)
    }

    @Test
    fun splashEndsOnExpiredBecauseTheLicenceIsRefusedAndARecheckDoesNotPassIt() {
        val splash = SplashViewModel(session, device, auth, settings, playlists, distantes, profils,
            SourceInstallation(context, supabase, device))
        splash.decideDestination(showSplash = true)
        // Le temps minimal du splash passe avec l'horloge du fil principal.
        attendre { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); splash.destination.value != null }
        assertEquals(SplashDestination.Expired, splash.destination.value)
        assertFalse(device.licence.value!!.valid)

        val licence = LicenseViewModel(device, auth)
        var passe = false
        licence.reverifier { passe = true }
        attendre { !licence.verification.value }
        assertFalse(passe)
    }

    @Test
    fun languageAndWelcomeGuideAreStoredAndNotAskedAgain() {
        LanguageSelectViewModel(settings).confirm("fr")
        // La langue choisie, le guide est à montrer une fois.
        attendre { runBlocking { settings.isLanguageChosen() && !settings.isGuideSeen() } }

        var termine = false
        GuideAccueilViewModel(settings).terminer { termine = true }
        attendre { termine }
        assertTrue(runBlocking { settings.isLanguageChosen() && settings.isGuideSeen() })
    }

    @Test
    fun loginWithTheAccountsXtreamPlaylistImportsIt() = runBlocking {
        device.fetchStatus()
        val login = LoginViewModel(playlists, session, distantes, device, auth, tmdb, profils, activateur)
        login.loginWithEmail("test@exemple.fr", "motdepasse")
        attendre { login.remotePlaylists.value.isNotEmpty() }
        // Carte de la playlist Xtream du compte, comme l'écran la charge.
        val demo = login.remotePlaylists.value.single { it.type == "xtream" }
        login.loginXtream(demo.url, demo.username.orEmpty(), demo.password.orEmpty(), demo.name, 1, demo.id, true)
        attendre(60_000) { login.loginState.value.let { it == LoginState.Success || it is LoginState.Error } }
        assertEquals(LoginState.Success, login.loginState.value)

        val active = session.activeProfile.first()!!
        assertEquals(demo.id to "demo", active.remotePlaylistId to active.xtreamUsername)
        assertEquals("${base.trimEnd('/')}/xmltv.php?username=demo&password=demo123", active.epgUrl)
        assertTrue(playlists.missingTypesForProfile(active.id, true, true, true).isEmpty())
    }

    @Test
    fun aPairingCodeConfirmedOnTheWebsiteLinksTheDevice() = runBlocking {
        val pairing = PairingViewModel(supabase, device, auth, profils, distantes)
        pairing.demarrer()
        attendre { pairing.etat.value is PairingViewModel.Etat.Code }
        val code = pairing.etat.value as PairingViewModel.Etat.Code

        // Sur le site, le compte connecté valide le code du QR.
        val jeton = supabase.loginWithEmail("", AuthRequest("test@exemple.fr", "motdepasse")).body()!!.accessToken
        client.newCall(Request.Builder().url(code.url!!).header("Authorization", "Bearer $jeton").post("".toRequestBody()).build())
            .execute().use { assertEquals(200, it.code) }

        // L'attente du code avance avec l'horloge du fil principal.
        attendre { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); pairing.etat.value == PairingViewModel.Etat.Lie }
        assertEquals("test@exemple.fr", auth.currentUser.value!!.email)
        assertEquals(listOf("Camille"), profils.getProfiles().map { it.name })
        assertEquals(setOf("Démo Xtream", "Liste M3U"), session.profiles.first().map { it.name }.toSet())
    }

    @Test
    fun switchingPlaylistMakesItActiveAndReportsItsLoading() = runBlocking {
        val salon = Profile("salon", "Salon", 1, LoginType.M3U, m3uUrl = "${base}get.php?username=demo&password=demo123&type=m3u_plus")
        val demo = Profile("demo", "Démo", 2, LoginType.XTREAM, xtreamBaseUrl = base.trimEnd('/'),
            xtreamUsername = "demo", xtreamPassword = "demo123")
        session.addProfile(salon, setActive = true)
        session.addProfile(demo)
        val bascule = PlaylistSwitchViewModel(session, profils, activateur)
        attendre { bascule.playlists.value.size == 2 && bascule.activePlaylistId.value == "salon" }

        val vus = CopyOnWriteArrayList<Any>()
        val suivi = CoroutineScope(Dispatchers.Unconfined + job)
        suivi.launch { bascule.syncProgress.collect { if (it != null) vus += it } }
        suivi.launch { bascule.syncingName.collect { if (it != null) vus += it } }
        bascule.switchTo(demo)
        attendre(60_000) { bascule.activePlaylistId.value == "demo" && !bascule.basculeEnCours.value }

        assertTrue("Démo" in vus && vus.any { it is ImportProgress })
        assertEquals(null, bascule.syncProgress.value)
        assertTrue(playlists.missingTypesForProfile("demo", true, true, true).isEmpty())
    }

    /** L'appareil rattaché au compte de test, avec les playlists du compte. */
    private suspend fun surLeCompte() {
        device.fetchStatus()
        assertTrue(auth.loginWithEmail("test@exemple.fr", "motdepasse").isSuccess)
        distantes.syncPlaylists()
    }

    @Test
    fun aWhoIsWatchingProfileWithAPinIsGivenAPlaylistAndEntersWithIt() = runBlocking {
        surLeCompte()
        val demo = session.profiles.first().single { it.remotePlaylistId == "p-1" }
        val qui = WhoIsWatchingViewModel(profils, session, playlists, lecture, distantes, activateur, context, client)
        attendre { qui.profils.value.map { it.name } == listOf("Camille") }

        var lea: ProfilDistant? = null
        qui.enregistrer(null, "Léa", AvatarsPowtv.cle("heros", "magma"), 1, "1234") { lea = it }
        attendre { lea != null }
        assertFalse(qui.verifierPin(lea!!, "0000"))
        assertTrue(qui.verifierPin(lea!!, "1234"))
        var attribuee = false
        qui.attribuerPlaylists(lea!!, listOf(demo.id)) { attribuee = true }
        attendre { attribuee }
        val leaServeur = qui.profils.value.single { it.name == "Léa" }
        assertEquals(listOf("p-1"), leaServeur.playlistIds)

        var entree = false
        qui.choisir(leaServeur) { entree = true }
        attendre(60_000) { entree }
        assertEquals(leaServeur.id, profils.activeProfile.first()?.id)
        assertEquals(demo.id, session.activeProfileId.first())
        assertTrue(playlists.missingTypesForProfile(demo.id, true, true, true).isEmpty())
    }

    @Test
    fun profileSelectionActivatesAPlaylistAndDeletesOneFromTheAccount() = runBlocking {
        surLeCompte()
        val choix = ProfileSelectionViewModel(session, playlists, tmdb, lecture, distantes, profils, context)
        attendre { choix.profiles.value.size == 2 && !choix.synchro.value }
        val (demo, liste) = listOf("p-1", "p-2").map { id -> choix.profiles.value.single { it.remotePlaylistId == id } }
        var choisi = false
        choix.selectProfile(demo) { choisi = true }
        attendre { choisi }
        assertEquals(demo.id, session.activeProfileId.first())

        choix.deleteProfile(liste)
        attendre { choix.profiles.value.size == 1 }
        assertEquals(listOf("p-1"), distantes.getPlaylists()!!.map { it.id })
    }

    @Test
    fun editingAPlaylistChecksNewXtreamCredentialsAndSavesOnTheAccountToo() = runBlocking {
        surLeCompte()
        val demo = session.profiles.first().single { it.remotePlaylistId == "p-1" }
        val epg = EpgRepository(session, db, db.epgDao(), context, ResolveurDns(settings))
        val edition = ProfileInfoEditViewModel(context, session, distantes, xtream, playlists, settings, lecture, epg)
        edition.charger(demo.id)
        attendre { edition.profile.value != null }

        var fait = false
        edition.enregistrer("Démo", demo.xtreamBaseUrl!!, "demo", "faux", null, 0, true, true, true) { fait = true }
        attendre { !edition.enregistrement.value }
        assertEquals(R.string.echec_playlist_identifiants, edition.erreur.value)
        assertEquals("demo123", session.profiles.first().single { it.id == demo.id }.xtreamPassword)

        edition.enregistrer("Salon", demo.xtreamBaseUrl!!, "demo", "demo123", null, 1, true, true, false) { fait = true }
        attendre { fait }
        val enregistre = session.profiles.first().single { it.id == demo.id }
        assertEquals(Triple("Salon", 1, false), Triple(enregistre.name, enregistre.epgOffsetHours, enregistre.showSeries))
        assertEquals("Salon", distantes.getPlaylists()!!.single { it.id == "p-1" }.name)
    }

    @Test
    fun updateCheckNamesTheServersUpdate() {
        // Le contrôle ne se fait que pour une installation Fire TV : un contexte de ce nom.
        val fireTv = object : ContextWrapper(context) {
            override fun getPackageName() = context.packageName + ".firetv"
        }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = fireTv.packageName; versionCode = 3 })
        val maj = UpdateViewModel(UpdateRepository(supabase, fireTv), UpdateDownloader(context), distantes)
        maj.checkForUpdate()
        attendre { maj.updateInfo.value != null }
        assertTrue(maj.updateInfo.value!!.downloadUrl!!.endsWith("/storage/v1/object/public/maj/powtv-maj.apk"))
    }
}

/*
 * Checks the sport hub against the local server's sport feed, matched with the imported catalogue
 * and guide. preparer logs the demo account into an in-memory Room database, syncs its EPG, and
 * builds SportHubRepository and the app's SportViewModel on the same database, session and
 * settings. Work runs partly on the main looper through viewModelScope, so attendre advances
 * Robolectric's main looper while polling. The tests cover grouping events by day and linking
 * broadcasts to channels, recomputation once a missing guide arrives, guide search with reminders,
 * and the Compose TV screen rendering the events.
 */
package com.jalranor.powtv_mobile.data

import android.app.Application
import android.os.Looper
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.jalranor.powtv_mobile.data.epg.EpgRepository
import com.jalranor.powtv_mobile.data.local.AppDatabase
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.network.ResolveurDns
import com.jalranor.powtv_mobile.data.network.ServeurDeBase
import com.jalranor.powtv_mobile.data.reminder.ReminderRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistMatcher
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistSyncManager
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.data.sport.SportHubRepository
import com.jalranor.powtv_mobile.data.sport.SportPhase
import com.jalranor.powtv_mobile.data.sport.SportType
import com.jalranor.powtv_mobile.data.sport.SportsDataRepository
import com.jalranor.powtv_mobile.di.NetworkModule
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
import com.jalranor.powtv_mobile.ui.viewmodel.SportJour
import com.jalranor.powtv_mobile.ui.viewmodel.SportViewModel
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import com.jalranor.powtv_mobile.tv.ui.screens.sport.TvSportScreen
import com.jalranor.powtv_mobile.tv.ui.theme.TvTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Hub sport : calendrier du serveur local, rapproché du guide et du catalogue importés. */
@RunWith(RobolectricTestRunner::class)
class SportHubTest {
    @get:Rule
    val dossier = TemporaryFolder()

    /**
     * Compose rule for the screen test; the other tests only rely on Robolectric.
     */
    @get:Rule
    val rule = createComposeRule()
    private val serveur = ServeurLocal()
    /**
     * Parent of the DataStore scope, cancelled in fermer.
     */
    private val job = Job()

    @After
    fun fermer() {
        // Closes the database, stops the DataStore coroutines and the server, then clears the base
        // URL property.
        db.close()
        job.cancel()
        serveur.stop()
        System.clearProperty(ServeurDeBase.PROPRIETE)
    }

    /** Fait tourner le fil principal (viewModelScope) jusqu'à [condition], 20 s au plus. */
    private fun attendre(condition: () -> Boolean) {
        // Deadline of 20 s from now; past it, check throws with "délai dépassé" and fails the
        // test.
        val fin = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < fin) { "délai dépassé" }
            // Runs pending main-looper tasks for 10 ms, which is where viewModelScope coroutines
            // progress under Robolectric.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // Gives the background IO threads time to make progress between looper runs.
            Thread.sleep(10)
        }
    }

    private lateinit var base: String
    private lateinit var db: AppDatabase
    private lateinit var hub: SportHubRepository
    private lateinit var vm: SportViewModel
    private lateinit var epg: EpgRepository
    private lateinit var profil: Profile

    /** Compte demo/demo123 importé, guide synchronisé, hub et ViewModel de l'appli. */
    @Before
    fun preparer() = runBlocking {
        // Port 0 picks a free port; the URL also goes into the system property for code that reads
        // the base server from it.
        base = serveur.start(0)
        System.setProperty(ServeurDeBase.PROPRIETE, base)
        val app: Application = ApplicationProvider.getApplicationContext()
        // WorkManager in test mode, since the import schedules work.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val scope = CoroutineScope(Dispatchers.IO + job)
        fun store(nom: String) = PreferenceDataStoreFactory.create(scope = scope) { File(dossier.root, "$nom.preferences_pb") }
        val sessionStore = store("session")
        db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
        val client = OkHttpClient()
        val gson = Gson()
        val session = SessionRepository(sessionStore)
        val settings = SettingsRepository(store("settings"), sessionStore)
        // Xtream API built through NetworkModule, as the app builds it.
        val api = NetworkModule.provideXtreamApiService(NetworkModule.provideRetrofit(gson, client))
        val sync = PlaylistSyncManager(api, client, client, db, db.playlistDao(), gson, settings, session, app)
        val catalogue = PlaylistRepository(api, client, client, db.playlistDao(), db, gson, settings, session, sync,
            PlaylistMatcher(), store("playback"), sessionStore, app)
        epg = EpgRepository(session, db, db.epgDao(), app, ResolveurDns(settings))
        profil = Profile("p1", "Salon", 0, LoginType.XTREAM, xtreamBaseUrl = base,
            xtreamUsername = "demo", xtreamPassword = "demo123")
        session.addProfile(profil, setActive = true)
        // Imports the catalogue whose sport channels the hub links events to.
        catalogue.loginXtream(base, "demo", "demo123", "p1") {}.getOrThrow()
        // The forced guide refresh must succeed, otherwise no broadcast could be matched.
        assertTrue(epg.refreshEpg(profil, force = true))
        hub = SportHubRepository(app, gson, SportsDataRepository(app, client, gson), epg, db.epgDao(),
            db.playlistDao(), session, settings)
        // The ViewModel gets its own "rappels" store for reminders.
        vm = SportViewModel(hub, ReminderRepository(app, store("rappels")), session, app)
    }

    @Test
    fun hubGroupsTheFeedsEventsByDayAndLinksEachBroadcastToTheCataloguesChannel() {
        var jours = emptyList<SportJour>()
        // Collects jours on viewModelScope, so values arrive only while attendre runs the main
        // looper.
        vm.viewModelScope.launch { vm.jours.collect { jours = it } }
        hub.rafraichir(force = true)
        // Waits until loading is over and at least one day group has been emitted.
        attendre { !hub.etat.value.chargement && jours.isNotEmpty() }

        val evenements = hub.etat.value.evenements
        val matchs = evenements.filter { it.type == SportType.FOOTBALL }
        assertTrue(matchs.isNotEmpty())
        // Chaque match de la grille est diffusé par les chaînes sport du compte importé.
        for (m in matchs) {
            // Every football event in the feed is the same fixture.
            assertEquals("Lyon Est - Nantes Ouest", vm.titre(m))
            assertTrue(m.diffusions.isNotEmpty())
            for (d in m.diffusions) {
                assertTrue(d.chaine.name in setOf("Stade Plus", "Arena Sport 2"))
                // Linked channels come from the imported account, so their URLs use its live path.
                assertTrue(d.chaine.streamUrl.startsWith("${base}live/demo/demo123/"))
            }
        }
        // La séance de F1 tombe après la fin du guide : aucune diffusion connue.
        val f1 = evenements.single { it.type == SportType.F1 }
        // auDelaDuGuide marks an event after the guide's last programme; with no guide data, it
        // has no broadcast.
        assertTrue(f1.auDelaDuGuide && f1.diffusions.isEmpty())

        // Un groupe par jour, dans l'ordre ; chaque événement d'aujourd'hui ou après sous son jour.
        val zone = ZoneId.systemDefault()
        fun jour(debut: Long) = Instant.ofEpochMilli(debut).atZone(zone).toLocalDate()
        // Dates are strictly increasing: sorted and with no duplicate day.
        assertEquals(jours.map { it.date }.distinct().sorted(), jours.map { it.date })
        for (j in jours) assertTrue(j.evenements.all { jour(it.debut) == j.date })
        val aujourdhui = LocalDate.now(zone)
        // Every event from today on appears under some day, and nothing else does; earlier events
        // may be left out.
        assertEquals(
            evenements.filter { jour(it.debut) >= aujourdhui }.map { it.cle }.toSet(),
            jours.filter { it.date >= aujourdhui }.flatMap { j -> j.evenements.map { it.cle } }.toSet(),
        )
    }

    @Test
    fun hubComputedWithoutGuideIsComputedAgainOnceTheGuideLoads() {
        // Removes the guide imported in preparer before the hub first computes.
        runBlocking { db.epgDao().deleteProgramsByProfile("p1") }
        // L'onglet ouvert sans guide : les matchs n'ont aucune chaîne.
        hub.rafraichir()
        attendre { !hub.etat.value.chargement && hub.etat.value.evenements.isNotEmpty() }
        // Without a guide, no event has a broadcast.
        assertTrue(hub.etat.value.evenements.all { it.diffusions.isEmpty() })
        // Le guide chargé ensuite, dans la fraîcheur du premier calcul : le hub est recalculé.
        assertTrue(runBlocking { epg.refreshEpg(profil, force = true) })
        // Within the freshness window of the first computation, the hub must still recompute once
        // the guide is back, which is shown by a football match gaining broadcasts.
        attendre { hub.etat.value.evenements.any { it.type == SportType.FOOTBALL && it.diffusions.isNotEmpty() } }
    }

    @Test
    fun guideSearchFindsTheMatchOnItsChannels_andAReminderLightsItsBroadcast() {
        var cles = emptySet<String>()
        // Collects reminder keys on viewModelScope, which advances only inside attendre.
        vm.viewModelScope.launch { vm.clesRappels.collect { cles = it } }
        vm.rechercher("nantes ouest")
        // Waits for non-empty results with the search finished.
        attendre { !vm.resultatsRecherche.value.isNullOrEmpty() && !vm.rechercheEnCours.value }
        val trouves = vm.resultatsRecherche.value!!.flatMap { it.evenements }
        // Guide search yields GUIDE-type events titled after the programme, not feed events.
        assertTrue(trouves.all { it.type == SportType.GUIDE && it.titreLibre == "Ligue Régionale : Lyon Est - Nantes Ouest" })
        assertTrue(trouves.flatMap { it.diffusions }.all { it.chaine.name in setOf("Stade Plus", "Arena Sport 2") })

        // Un rappel posé sur une diffusion à venir allume le bouton de cette diffusion.
        val maintenant = System.currentTimeMillis()
        // Picks the first event having a broadcast still to come at the current time; first throws
        // if none exists.
        val ev = trouves.first { e -> e.diffusions.any { it.phase(maintenant) == SportPhase.A_VENIR } }
        val diffusion = ev.diffusions.first { it.phase(maintenant) == SportPhase.A_VENIR }
        // basculerRappel must return true here, when the reminder is set.
        assertTrue(runBlocking { vm.basculerRappel(ev, diffusion) })
        // The reminder key of that broadcast must reach the collected set.
        attendre { diffusion.cleRappel in cles }
    }

    @Test
    fun sportScreenListsTheEventsWithTheirChannels() {
        rule.setContent { TvTheme { TvSportScreen(onWatchChannel = {}, onSidebarVisibleChange = {}, viewModel = vm) } }
        // Waits for loading to end with at least one day to render.
        attendre { !hub.etat.value.chargement && vm.jours.value.isNotEmpty() }
        val jour = vm.jours.value.first()
        val match = jour.evenements.first()
        // The first day's heading, worded by intituleJour, is shown.
        rule.onNodeWithText(vm.intituleJour(jour.date)).assertExists()
        rule.onAllNodesWithText("Lyon Est - Nantes Ouest").onFirst().assertExists()
        // Channel line of the first event, "Sur " followed by the text from vm.chaines.
        rule.onAllNodesWithText("Sur ${vm.chaines(match)}").onFirst().assertExists()
    }
}

/*
 * Tests the live TV ViewModel on the real repositories. CatalogueDemo starts the local server,
 * imports profile p1's catalogue into an in-memory Room database, refreshes its programme guide
 * and then builds the ViewModel; close undoes this. The top-level attendre polls a StateFlow while
 * idling the main looper, where the ViewModel's coroutines run under Robolectric. Each test opens
 * a new CatalogueDemo and closes it afterwards. The tests then check categories and recents,
 * favourites, and programmes with replay URLs and reminder and recording toggles.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import android.app.Application
import android.os.Looper
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.jalranor.powtv_mobile.data.api.XtreamApiService
import com.jalranor.powtv_mobile.data.epg.EpgRepository
import com.jalranor.powtv_mobile.data.local.AppDatabase
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.network.ResolveurDns
import com.jalranor.powtv_mobile.data.network.ServeurDeBase
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.data.recording.RecordingRepository
import com.jalranor.powtv_mobile.data.reminder.ReminderRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistMatcher
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistSyncManager
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
import java.io.Closeable
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Le compte Xtream demo/demo123 du serveur local importé dans Room (profil « p1 » actif), son
 * guide synchronisé, et le ViewModel de la TV en direct sur les vrais dépôts.
 */
internal class CatalogueDemo(private val dossier: File) : Closeable {
    private val serveur = ServeurLocal()
    private val job = Job()
    /**
     * Port 0 picks a free port. init publishes the address as the base property before building
     * anything else.
     */
    val base: String = serveur.start(0)
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
    private val scope = CoroutineScope(Dispatchers.IO + job)
    private fun store(nom: String) = PreferenceDataStoreFactory.create(scope = scope) { File(dossier, "$nom.preferences_pb") }
    private val sessionStore = store("session")
    val session = SessionRepository(sessionStore)
    val settings = SettingsRepository(store("settings"), sessionStore)
    val playlists: PlaylistRepository
    val viewModel: LiveTvViewModel

    init {
        System.setProperty(ServeurDeBase.PROPRIETE, base)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val client = OkHttpClient()
        val gson = Gson()
        // The Xtream service is built straight on the server's address, with base as the Retrofit
        // base URL and Gson for JSON.
        val api = Retrofit.Builder().baseUrl(base).client(client).addConverterFactory(GsonConverterFactory.create(gson))
            .build().create(XtreamApiService::class.java)
        val sync = PlaylistSyncManager(api, client, client, db, db.playlistDao(), gson, settings, session, app)
        // The "playback" store is shared by the playlist repository, the playback repository and
        // the reminder repository.
        val playback = store("playback")
        playlists = PlaylistRepository(api, client, client, db.playlistDao(), db, gson, settings, session, sync,
            PlaylistMatcher(), playback, sessionStore, app)
        val epg = EpgRepository(session, db, db.epgDao(), app, ResolveurDns(settings))
        val profil = Profile("p1", "Salon", 0, LoginType.XTREAM, xtreamBaseUrl = base, xtreamUsername = "demo", xtreamPassword = "demo123")
        runBlocking {
            session.addProfile(profil, setActive = true)
            playlists.loginXtream(base, "demo", "demo123", "p1") {}.getOrThrow()
            // check throws if the guide refresh returns false, so a test never runs without
            // programmes.
            check(epg.refreshEpg(profil))
        }
        // The ViewModel is built only after the import and the guide refresh have finished.
        viewModel = LiveTvViewModel(
            playlists, settings, epg, session, PlaybackRepository(playback, sessionStore, session),
            RecordingRepository(app, store("settings-rec"), gson), ReminderRepository(app, playback), app,
        )
    }

    override fun close() {
        // The ViewModel's scope is cancelled first, so its coroutines are stopped before the
        // database is closed.
        viewModel.viewModelScope.cancel()
        db.close()
        job.cancel()
        serveur.stop()
        System.clearProperty(ServeurDeBase.PROPRIETE)
    }
}

/** Fait tourner la boucle principale jusqu'à ce que [flux] vérifie [condition] (5 s au plus). */
internal fun <T> attendre(flux: StateFlow<T>, condition: (T) -> Boolean): T {
    // The deadline is 5 000 ms. Each pass runs every task queued on the main looper, then tests
    // the flow's current value.
    val fin = System.currentTimeMillis() + 5_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        val valeur = flux.value
        // The matching value is returned, so callers can assert on the exact list that met the
        // condition.
        if (condition(valeur)) return valeur
        // After the deadline, check throws IllegalStateException with the last value seen in its
        // message.
        check(System.currentTimeMillis() < fin) { "toujours $valeur" }
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class LiveTvViewModelTest {
    @get:Rule
    val dossier = TemporaryFolder()
    private lateinit var demo: CatalogueDemo
    /**
     * A getter, so vm always refers to the ViewModel of the CatalogueDemo opened for the current
     * test.
     */
    private val vm get() = demo.viewModel

    @Before
    fun ouvrir() {
        demo = CatalogueDemo(dossier.root)
    }

    @After
    fun fermer() = demo.close()

    /**
     * Only the channels of the currently selected category are searched. It waits until the name
     * appears and returns the first channel with that name.
     */
    private fun chaine(nom: String): PlaylistItem = attendre(vm.channels) { l -> l.any { it.name == nom } }.first { it.name == nom }

    @Test
    fun categoriesAreTheFixedOnesThenTheVisibleProviderOnes_andAChannelPlayedBecomesTheLastAndHeadsTheRecentOnes() {
        val fournisseur = listOf("Généralistes", "Information", "Jeunesse", "Sport")
        // The wait ends once there are more than three entries. The whole list must then be the
        // fixed entries followed by the four provider categories in provider order.
        assertEquals(LiveTvViewModel.FIXES + fournisseur, attendre(vm.categories) { it.size > 3 })
        // Rien de regardé : la première catégorie du fournisseur, dans l'ordre du fournisseur.
        assertEquals("Généralistes", vm.selectedCategory.value)
        assertEquals(listOf("Canal Azur", "Horizon TV", "Rivage HD"), attendre(vm.channels) { it.isNotEmpty() }.map { it.name })

        runBlocking { demo.settings.setHiddenCategories(StreamType.LIVE, "p1", setOf("Sport")) }
        // Hiding Sport for profile p1 must remove it from the categories with no other call.
        attendre(vm.categories) { "Sport" !in it }

        vm.selectCategory("Jeunesse")
        // Playing a channel from Jeunesse must make it the only recent channel and the last
        // channel.
        vm.onChannelPlayed(chaine("Petits Loups"))
        vm.selectCategory(LiveTvViewModel.RECENTES)
        attendre(vm.channels) { l -> l.map { it.name } == listOf("Petits Loups") }
        attendre(vm.lastChannel) { it?.name == "Petits Loups" }
    }

    @Test
    fun aFavouriteToggleShowsInItsCategoryAndTheFavouritesCategory_andASecondToggleRemovesIt() {
        val azur = chaine("Canal Azur")
        // The channel is picked from the open category, Généralistes, and the same category is
        // then watched for the change.
        vm.toggleFavorite(azur)
        // La catégorie ouverte est relue avec l'état à jour.
        attendre(vm.channels) { l -> l.first { it.name == "Canal Azur" }.isFavorite }
        vm.selectCategory(LiveTvViewModel.FAVORIS)
        val favori = attendre(vm.channels) { l -> l.map { it.name } == listOf("Canal Azur") }.single()
        // The second toggle works on the item taken from the favourites list, so the list ends up
        // empty.
        vm.toggleFavorite(favori)
        attendre(vm.channels) { it.isEmpty() }
    }

    @Test
    fun programmesReachBackOnlyForArchiveChannels_whichAloneReplay_andAReminderOrRecordingTogglesOnThenOff() {
        // The time is captured once, so "past" and "next" programmes are split at the same
        // instant.
        val maintenant = System.currentTimeMillis()
        val azur = chaine("Canal Azur")
        val horizon = chaine("Horizon TV")
        val programmesAzur = runBlocking { vm.programs(azur) }
        val passe = programmesAzur.first { it.stop <= maintenant }
        val suivant = programmesAzur.first { it.start > maintenant }
        // Horizon's first programme ends after now, so no past programme is kept for it, unlike
        // Canal Azur.
        assertTrue(runBlocking { vm.programs(horizon) }.first().stop > maintenant)

        val replay = runBlocking { vm.replayUrl(azur, passe) }!!
        // Only the start and end of the URL are checked: the base without its trailing slash, the
        // timeshift path with the account and 60, then the stream file.
        assertTrue(replay, replay.startsWith("${demo.base.trimEnd('/')}/timeshift/demo/demo123/60/") && replay.endsWith("/101.ts"))
        // Given the same past programme, the non-archive channel gets no replay URL.
        assertNull(runBlocking { vm.replayUrl(horizon, passe) })

        // A key is the channel's stream URL and the programme start, joined by "|". The same form
        // is used for reminderKeys and scheduledKeys.
        val cle = "${azur.streamUrl}|${suivant.start}"
        // Each toggle returns true when it switches on and false when it switches off, and the key
        // set follows.
        assertTrue(runBlocking { vm.toggleReminder(azur, suivant) })
        attendre(vm.reminderKeys) { cle in it }
        assertFalse(runBlocking { vm.toggleReminder(azur, suivant) })
        attendre(vm.reminderKeys) { it.isEmpty() }

        assertTrue(runBlocking { vm.toggleRecording(azur, suivant) })
        attendre(vm.scheduledKeys) { cle in it }
        assertFalse(runBlocking { vm.toggleRecording(azur, suivant) })
        attendre(vm.scheduledKeys) { it.isEmpty() }
    }
}

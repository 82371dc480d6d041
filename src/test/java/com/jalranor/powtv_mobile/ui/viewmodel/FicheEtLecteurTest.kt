/*
 * Runs the details ViewModel, the global player ViewModel and the TV details screen against the
 * real repositories. Before each test, preparer starts the local server, opens an in-memory
 * database and DataStore files in a temporary folder, makes profile p1 active and imports its
 * catalogue. Tests find catalogue items by name in Room with fiche. DetailsViewModels are made
 * through details in a private ViewModelStore, so that fermer can clear them and wait for their
 * scopes to finish before it closes the database. Waits go through attendre, or the compose rule
 * for the UI test.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.jalranor.powtv_mobile.data.attendre
import com.jalranor.powtv_mobile.data.download.DownloadRepository
import com.jalranor.powtv_mobile.data.local.AppDatabase
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.network.ServeurDeBase
import com.jalranor.powtv_mobile.data.parser.M3UParser
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.data.recording.RecordingRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistMatcher
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistSyncManager
import com.jalranor.powtv_mobile.data.repository.TmdbRepository
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.data.subtitle.SubtitleRepository
import com.jalranor.powtv_mobile.data.trakt.TraktOutboxRepository
import com.jalranor.powtv_mobile.data.trakt.TraktRepository
import com.jalranor.powtv_mobile.di.NetworkModule
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
import com.jalranor.powtv_mobile.tv.ui.screens.details.TvDetailsScreen
import com.jalranor.powtv_mobile.tv.ui.theme.TvTheme
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Fiches et lecteur avec les vrais dépôts, après import du compte Xtream demo du serveur local. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-rFR-w960dp-h540dp-land-television")
class FicheEtLecteurTest {
    /**
     * The temporary folder holds the DataStore files, and JUnit removes it after each test.
     */
    @get:Rule
    val dossier = TemporaryFolder()

    @get:Rule
    val rule = createComposeRule()

    private val serveur = ServeurLocal()
    private val job = Job()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * These are set in preparer before each test, and fermer relies on db being set.
     */
    private lateinit var base: String
    private lateinit var db: AppDatabase
    private lateinit var session: SessionRepository
    private lateinit var settings: SettingsRepository
    private lateinit var playback: PlaybackRepository
    private lateinit var playlists: PlaylistRepository
    private lateinit var tmdb: TmdbRepository
    private lateinit var trakt: TraktRepository
    private val client = OkHttpClient()

    @Before
    fun preparer() = runBlocking {
        // Port 0 picks a free port. The returned base address is then published as the property
        // that fermer clears.
        base = serveur.start(0)
        System.setProperty(ServeurDeBase.PROPRIETE, base)
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // The scope is local to preparer but hangs off job, so fermer's job.cancel still stops
        // every store made here.
        val scope = CoroutineScope(Dispatchers.IO + job)
        fun store(nom: String) = PreferenceDataStoreFactory.create(scope = scope) { File(dossier.root, "$nom.preferences_pb") }
        val sessionStore = store("session")
        val playbackStore = store("playback")
        db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        val gson = Gson()
        val retrofit = NetworkModule.provideRetrofit(gson, client)
        val xtream = NetworkModule.provideXtreamApiService(retrofit)
        session = SessionRepository(sessionStore)
        settings = SettingsRepository(store("settings"), sessionStore)
        // The sync manager and the playlist repository share the DAO and database, so synced data
        // is what fiche and the ViewModels read.
        val sync = PlaylistSyncManager(xtream, client, client, db, db.playlistDao(), gson, settings, session, context)
        playlists = PlaylistRepository(xtream, client, client, db.playlistDao(), db, gson, settings, session, sync,
            PlaylistMatcher(), playbackStore, sessionStore, context)
        playback = PlaybackRepository(playbackStore, sessionStore, session)
        tmdb = TmdbRepository(NetworkModule.provideTmdbApiService(retrofit), store("tmdb"), context)
        trakt = TraktRepository(NetworkModule.provideTraktApiService(retrofit), settings, TraktOutboxRepository(context))
        // Profile p1 is made active before the login, which imports into the same profile id that
        // fiche queries.
        session.addProfile(
            Profile("p1", "Salon", 1, LoginType.XTREAM, xtreamBaseUrl = base, xtreamUsername = "demo", xtreamPassword = "demo123"),
            setActive = true,
        )
        // getOrThrow makes a failed import fail the setup instead of leaving the catalogue empty.
        playlists.loginXtream(base, "demo", "demo123", "p1") {}.getOrThrow()
        // runBlocking returns its last value. Ending on Unit keeps preparer a Unit function, which
        // JUnit needs for an @Before method.
        Unit
    }

    @After
    fun fermer() {
        // The jobs are read before clearing. Clearing the store cancels each viewModelScope, and a
        // cancelled job only counts as completed once its children have finished.
        val travaux = fiches.map { it.viewModelScope.coroutineContext.job }
        magasin.clear()
        attendre { travaux.all { it.isCompleted } }
        db.close()
        job.cancel()
        serveur.stop()
        System.clearProperty(ServeurDeBase.PROPRIETE)
    }

    private fun fiche(nom: String): PlaylistItem = runBlocking {
        // Only items that belong to profile p1 are searched. single throws if no item, or more
        // than one item, has exactly that name, so test names must be unique in the demo
        // catalogue.
        val ids = db.playlistDao().getProfileIdentities("p1").map { it.localId }
        db.playlistDao().getItemsByIds(ids).single { it.name == nom }
    }

    // Les fiches sont effacées, et leur travail annulé mené à son terme (une requête Room déjà
    // partie s'achève), avant la base : rien ne la lit ni ne l'écrit fermée.
    private val magasin = ViewModelStore()
    /**
     * Every DetailsViewModel handed out by details is recorded here so fermer can wait for its
     * scope.
     */
    private val fiches = mutableListOf<DetailsViewModel>()

    /**
     * The store keeps one instance per class. A second call within the same test would return the
     * first ViewModel instead of one for the new item, which is why each test calls details only
     * once.
     */
    private fun details(item: PlaylistItem) = ViewModelProvider.create(magasin, viewModelFactory {
        initializer {
            DetailsViewModel(
                SavedStateHandle(mapOf("id" to item.localId.toString())), playlists, session, tmdb, playback, trakt,
                DownloadRepository(context), settings,
            )
        }
    })[DetailsViewModel::class].also { fiches += it }

    @Test
    fun seriesOpensOnItsResumeSeasonAndShowsWatchedMarksThatATogglePersists() {
        val serie = fiche("Les Gardiens du Phare")
        runBlocking {
            // Episode 3012 is marked watched. Episode 3021 gets 61 000 ms of progress out of 1 200
            // 000, which makes it the episode to resume.
            playback.setWatched(serie.localId, 3012, true, serie.id)
            playback.upsertProgress(serie.localId, 61_000, 1_200_000, System.currentTimeMillis(), serie.id, 3021)
        }
        val vm = details(serie)
        // Seasons and episodes load asynchronously, so both must be filled before anything is
        // checked.
        attendre { vm.seasons.value.isNotEmpty() && vm.episodes.value.isNotEmpty() }

        // La saison de l'épisode en cours s'ouvre, avec sa position de reprise.
        assertEquals(listOf(1, 2), vm.seasons.value)
        // Season 2 is chosen because the resume episode 3021 belongs to it.
        assertEquals(2, vm.selectedSeason.value)
        assertEquals(3021, vm.resumeEpisodeId.value)
        // 61 000 ms is 61 s, which is written as one minute and one second: "1:01".
        assertEquals("1:01", vm.resumeTime.value)
        assertEquals(listOf(3021, 3022), vm.episodes.value.map { it.id })

        vm.selectSeason(1)
        // The episodes are read right after selectSeason with no wait, so the test expects the
        // list to switch at once.
        val saison1 = vm.episodes.value
        assertEquals(listOf(3011, 3012, 3013), saison1.map { it.id })
        assertEquals(listOf(false, true, false), saison1.map { it.watched })
        // base must end with a slash for this URL, which is followed by series, the account
        // credentials and the episode id with a .mp4 extension.
        assertEquals("${base}series/demo/demo123/3011.mp4", vm.buildEpisodeUrl(saison1[0]))
        // Vus, sur toutes les saisons (l'écran s'y abonne) : l'épisode commencé n'y compte pas.
        val abonnement = CoroutineScope(Dispatchers.Main).launch { vm.episodesWatchedSummary.collect {} }
        // One watched episode (3012) out of five across both seasons, three in season 1 and two in
        // season 2. Episode 3021 is only started, so it does not count.
        attendre { vm.episodesWatchedSummary.value == (1 to 5) }

        // Toggling 3013 must show up in three places: the ViewModel's episode list, the stored
        // recents and the summary, which goes to 2 of 5.
        vm.toggleEpisodeWatched(saison1[2])
        attendre { vm.episodes.value.find { it.id == 3013 }?.watched == true }
        // Each poll re-reads the first value of the recents flow, so the check sees what was
        // actually stored.
        attendre { runBlocking { playback.recents.first() }.any { it.localId == serie.localId && it.episodeId == 3013 && it.watched } }
        attendre { vm.episodesWatchedSummary.value == (2 to 5) }
        abonnement.cancel()
    }

    @Test
    fun playerOffersTheFirstEpisodeOfTheNextSeasonAfterASeasonFinale() {
        val serie = fiche("Les Gardiens du Phare")
        // This player is built outside the ViewModel store, so fermer does not wait for it.
        // vm.close at the end of the test releases it instead.
        val vm = GlobalPlayerViewModel(
            playback, playlists, session, settings,
            SubtitleRepository(NetworkModule.provideOpenSubtitlesApiService(NetworkModule.provideRetrofit(Gson(), client)), context, client, settings),
            trakt, tmdb, M3UParser(), RecordingRepository(context, PreferenceDataStoreFactory.create { File(dossier.root, "rec.preferences_pb") }, Gson()),
            client, client, context,
        )
        // Playback starts on 3013, the last episode of season 1. The next episode offered must
        // therefore be the first of season 2, 3021, whose id here is a string.
        vm.start("${base}series/demo/demo123/3013.mp4", serie.localId, serie.id, 3013)
        attendre { vm.nextEpisode.value != null }
        val suivant = vm.nextEpisode.value!!
        assertEquals("3021", suivant.id)
        assertEquals("${base}series/demo/demo123/3021.mp4", suivant.streamUrl)
        vm.close()
    }

    @Test
    fun filmDetailsShowTheTitleAndAPlayButtonThatPlaysTheFilm() {
        val film = fiche("Le Bal des Mouettes")
        val vm = details(film)
        // lu stays null until the screen calls onWatchVod, then holds the URL and local id it was
        // given.
        var lu: Pair<String, Int>? = null
        rule.setContent {
            TvTheme {
                TvDetailsScreen(
                    onWatchVod = { url, localId -> lu = url to localId },
                    onWatchSeries = { _, _, _, _ -> },
                    onRelatedClick = { _, _ -> },
                    onActorClick = {},
                    viewModel = vm,
                )
            }
        }
        // Waits up to 10 s for the ViewModel to load the film before anything is checked on
        // screen.
        rule.waitUntil(10_000) { vm.item.value != null }
        // The title may appear as text or as a content description, and possibly more than once,
        // so any first match is enough.
        rule.onAllNodes(hasText("Le Bal des Mouettes") or hasContentDescription("Le Bal des Mouettes")).onFirst().assertExists()
        // The play label comes from the TV module's resources, so it follows the French locale set
        // in @Config.
        rule.onNodeWithText(context.getString(com.jalranor.powtv_mobile.tv.R.string.play)).performClick()
        // runOnIdle lets the click's effects settle before checking that the film's own stream URL
        // and local id reached onWatchVod.
        rule.runOnIdle { assertEquals(film.streamUrl to film.localId, lu) }
    }
}

/*
 * Runs HomeViewModel on real repositories against a local server. preparer starts the server and
 * exposes its URL through a system property, builds the DataStores, Room database and network
 * services, imports the Xtream account into profile p1, and wires the ViewModel with a
 * CibleReprises that records what it receives. The tests change progress, favourites, hidden
 * categories or Trakt state through the repositories, then idle the main looper until the rows and
 * the published resume list follow. One test also composes TvHomeScreen with the companion
 * ViewModels and scrolls through its rows. fermer clears the ViewModels before it closes the
 * database.
 */
package com.jalranor.powtv_mobile.ui

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.lifecycle.ViewModelStore
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.jalranor.powtv_mobile.data.device.DeviceRepository
import com.jalranor.powtv_mobile.data.direct.DirectMaintenantRepository
import com.jalranor.powtv_mobile.data.epg.EpgRepository
import com.jalranor.powtv_mobile.data.externe.CibleReprises
import com.jalranor.powtv_mobile.data.local.AppDatabase
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.network.ResolveurDns
import com.jalranor.powtv_mobile.data.network.ServeurDeBase
import com.jalranor.powtv_mobile.data.playback.NumerosEpisodes
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.data.playback.SynchroLecture
import com.jalranor.powtv_mobile.data.reminder.ReminderRepository
import com.jalranor.powtv_mobile.data.repository.ActivateurDePlaylist
import com.jalranor.powtv_mobile.data.repository.PlaylistMatcher
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistSyncManager
import com.jalranor.powtv_mobile.data.repository.TmdbRepository
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.session.UserProfileRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.data.sport.SportHubRepository
import com.jalranor.powtv_mobile.data.sport.SportsDataRepository
import com.jalranor.powtv_mobile.data.trakt.ScrobbleTarget
import com.jalranor.powtv_mobile.data.trakt.TraktOutboxRepository
import com.jalranor.powtv_mobile.data.trakt.TraktRepository
import com.jalranor.powtv_mobile.di.NetworkModule
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
import com.jalranor.powtv_mobile.tv.ui.screens.home.TvHomeScreen
import com.jalranor.powtv_mobile.tv.ui.theme.TvTheme
import com.jalranor.powtv_mobile.ui.viewmodel.ContinueWatchingUi
import com.jalranor.powtv_mobile.ui.viewmodel.DirectMaintenantViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.EssaiViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.HomeViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.PlaylistSwitchViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.SportViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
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
import org.robolectric.annotation.Config

/** Accueil : HomeViewModel sur les vrais dépôts, après l'import du compte Xtream du serveur local. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-rFR-w960dp-h540dp-land-television")
class HomeViewModelTest {
    @get:Rule
    val dossier = TemporaryFolder()
    @get:Rule
    val rule = createComposeRule()
    /**
     * Local server started on a free port in preparer. Its base URL is used for the Xtream login
     * and set as the ServeurDeBase property.
     */
    private val serveur = ServeurLocal()
    /**
     * Parent job of the DataStore scope. fermer cancels it so the stores' coroutines end with the
     * test.
     */
    private val job = Job()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Assigned in preparer, which runs before each test.
     */
    private lateinit var db: AppDatabase
    private lateinit var settings: SettingsRepository
    private lateinit var playback: PlaybackRepository
    private lateinit var trakt: TraktRepository
    private lateinit var modele: HomeViewModel
    /**
     * Composable lambda built in preparer, so the screen test composes TvHomeScreen with the same
     * ViewModels the other tests read.
     */
    private lateinit var ecran: @androidx.compose.runtime.Composable () -> Unit
    // Les ViewModels sont effacés avant la fermeture de la base, comme à la sortie de l'écran.
    private val magasin = ViewModelStore()
    // Ce que reçoit la cible des reprises (le launcher dans l'appli).
    private val publiees = mutableListOf<List<ContinueWatchingUi>>()

    @Before
    fun preparer() = runBlocking {
        val base = serveur.start(0)
        // Set before any network service is created and cleared again in fermer.
        System.setProperty(ServeurDeBase.PROPRIETE, base)
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val scope = CoroutineScope(Dispatchers.IO + job)
        // Every store runs on the IO scope tied to job and has its own file in the per-test
        // temporary folder, so no preferences carry over between tests.
        fun store(nom: String) = PreferenceDataStoreFactory.create(scope = scope) { File(dossier.root, "$nom.preferences_pb") }
        val sessionStore = store("session")
        val playbackStore = store("playback")
        db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        val client = OkHttpClient()
        // One Retrofit instance backs every API service created below.
        val retrofit = NetworkModule.provideRetrofit(Gson(), client)
        val xtream = NetworkModule.provideXtreamApiService(retrofit)
        val supabase = NetworkModule.provideSupabaseService(retrofit)
        val session = SessionRepository(sessionStore)
        settings = SettingsRepository(store("settings"), sessionStore)
        val sync = PlaylistSyncManager(xtream, client, client, db, db.playlistDao(), Gson(), settings, session, context)
        val repository = PlaylistRepository(xtream, client, client, db.playlistDao(), db, Gson(), settings, session, sync,
            PlaylistMatcher(), playbackStore, sessionStore, context)
        // Profile p1 is added and made active before loginXtream, which receives p1 as the profile
        // id to import into.
        session.addProfile(
            Profile("p1", "Démo", 0, LoginType.XTREAM, xtreamBaseUrl = base, xtreamUsername = "demo", xtreamPassword = "demo123"),
            setActive = true,
        )
        // getOrThrow fails setup at once if the import fails, instead of leaving every test to
        // time out on empty rows.
        repository.loginXtream(base, "demo", "demo123", "p1") {}.getOrThrow()
        val device = DeviceRepository(supabase, context)
        playback = PlaybackRepository(playbackStore, sessionStore, session)
        trakt = TraktRepository(NetworkModule.provideTraktApiService(retrofit), settings, TraktOutboxRepository(context))
        val tmdb = TmdbRepository(NetworkModule.provideTmdbApiService(retrofit), store("tmdb"), context)
        // Records each list published to the resume target. The list is synchronized because
        // publication and the test thread's reads may run on different threads.
        val cible = object : CibleReprises {
            override suspend fun publier(reprises: List<ContinueWatchingUi>) {
                synchronized(publiees) { publiees += reprises }
            }
        }
        val epg = EpgRepository(session, db, db.epgDao(), context, ResolveurDns(settings))
        val userProfiles = UserProfileRepository(sessionStore, supabase, device, session)
        modele = HomeViewModel(
            context, repository, tmdb, playback, settings, session, epg, trakt, userProfiles,
            NumerosEpisodes(context, repository, session),
            SynchroLecture(playback, supabase, device, session, db.playlistDao(), sessionStore), setOf(cible),
        )
        // The other ViewModels of the home screen share the same epg, session, playback and
        // database objects, so they read the imported catalogue too.
        val hub = SportHubRepository(context, Gson(), SportsDataRepository(context, client, Gson()), epg, db.epgDao(), db.playlistDao(), session, settings)
        val bascule = PlaylistSwitchViewModel(session, userProfiles, ActivateurDePlaylist(repository, tmdb))
        val essai = EssaiViewModel(device)
        val sport = SportViewModel(hub, ReminderRepository(context, playbackStore), session, context as Application)
        val direct = DirectMaintenantViewModel(DirectMaintenantRepository(epg, db.epgDao(), db.playlistDao(), playback, session, settings), session)
        // Stored under distinct keys, so magasin.clear in fermer clears each ViewModel and cancels
        // its viewModelScope before the database closes.
        listOf(modele, bascule, essai, sport, direct).forEachIndexed { i, vm -> magasin.put("vm$i", vm) }
        ecran = {
            TvHomeScreen(
                onPlayMovie = { _, _ -> }, onPlaySeries = { _, _, _, _ -> }, onOpenMovie = {}, onOpenSeries = {},
                onPlayChannel = {}, onLiveTvClick = {}, onSearchClick = {}, onSettingsClick = {},
                viewModel = modele, playlistSwitchViewModel = bascule, essaiViewModel = essai,
                sportViewModel = sport, directMaintenantViewModel = direct,
            )
        }
    }

    /**
     * Order matters: the property is removed, the ViewModels are cleared before db.close, and the
     * DataStore job is cancelled before the server stops.
     */
    @After
    fun fermer() {
        System.clearProperty(ServeurDeBase.PROPRIETE)
        magasin.clear()
        db.close()
        job.cancel()
        serveur.stop()
    }

    /** Fait tourner le fil principal (viewModelScope) jusqu'à [condition], 30 s au plus. */
    private fun attendre(condition: () -> Boolean) {
        // Polls every 10 ms while idling the main looper. check throws "délai dépassé" once 30 s
        // pass without the condition holding.
        val fin = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < fin) { "délai dépassé" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun List<PlaylistItem>.noms() = map { it.name }

    /**
     * Looks in recent movies first, then recent series. single fails if the name is missing from
     * both or appears twice among the series.
     */
    private fun item(nom: String) = modele.recentMovies.value.firstOrNull { it.name == nom }
        ?: modele.recentSeries.value.single { it.name == nom }

    @Test
    fun importedCatalogueFillsTheRowsThenResumeAndFavouritesAppear() {
        // Seven recent movies, loading finished and the TMDB rows done mark the import as fully
        // reflected in the rows.
        attendre { !modele.isLoading.value && modele.recentMovies.value.size == 7 && !modele.tmdbRowsLoading.value }
        // Derniers ajouts d'abord (date d'ajout du panel).
        assertEquals("Le Bal des Mouettes", modele.recentMovies.value.first().name)
        // The catalogue is expected to hold one series and eight channels.
        assertEquals(listOf("Les Gardiens du Phare"), modele.recentSeries.value.noms())
        assertEquals(8, modele.recentChannels.value.size)
        // Les tendances TMDB ne gardent que les films du catalogue.
        val tendances = modele.tmdbTrendingMovies.value.map { it.playlistItem.name }
        assertTrue(tendances.containsAll(listOf("Le Bal des Mouettes", "Vent du Large")))
        assertTrue(tendances.all { it in modele.recentMovies.value.noms() })
        assertEquals(listOf("Les Gardiens du Phare"), modele.tmdbTrendingSeries.value.map { it.playlistItem.name })

        val film = item("Un Été à Collioure")
        val fini = item("Vent du Large")
        runBlocking {
            // 600 000 of 6 060 000 ms is about 10 %, so this film is in progress.
            playback.upsertProgress(film.localId, 600_000, 6_060_000, System.currentTimeMillis())
            // À 10 s de la fin, un film n'est plus à reprendre.
            playback.upsertProgress(fini.localId, 6_715_000, 6_720_000, System.currentTimeMillis())
        }
        // Waits for both the ViewModel row and at least one publication to the recording target.
        attendre { modele.continueWatching.value.isNotEmpty() && synchronized(publiees) { publiees.isNotEmpty() } }
        // Only the film at about 10 % remains. Vent du Large, at 6 715 000 of 6 720 000 ms, has 5
        // 000 ms left and is left out.
        assertEquals(listOf(film.localId), modele.continueWatching.value.map { it.item.localId })
        // The latest published list must match the row, so the target receives the same filtering.
        assertEquals(listOf(film.localId), synchronized(publiees) { publiees.last().map { it.item.localId } })

        // Only the DAO flag is set. The favourites row must pick it up by itself.
        runBlocking { db.playlistDao().setFavorite(film.localId, true) }
        attendre { modele.favorites.value.isNotEmpty() }
        assertEquals(listOf("Un Été à Collioure"), modele.favorites.value.noms())

        // Une catégorie masquée quitte les rangées.
        runBlocking { settings.setHiddenCategories(StreamType.MOVIE, "p1", setOf("Comédies")) }
        // Seven recent movies minus the two in Comédies leaves five.
        attendre { modele.recentMovies.value.size == 5 }
        assertTrue(modele.recentMovies.value.none { it.groupTitle == "Comédies" })
    }

    @Test
    fun seriesResumeShowsSeasonThenEpisodeAndIsPublishedSo() {
        attendre { !modele.isLoading.value && modele.recentSeries.value.isNotEmpty() }
        val serie = item("Les Gardiens du Phare")
        // Records progress with series id 301 and episode id 3021. The row is expected to resolve
        // that episode to season 2, episode 1.
        runBlocking { playback.upsertProgress(serie.localId, 300_000, 3_000_000, System.currentTimeMillis(), "301", 3021) }
        // Waits on the season being filled rather than on any entry, so the assertion sees the
        // resolved numbers.
        attendre { modele.continueWatching.value.firstOrNull()?.saison != null }
        val reprise = modele.continueWatching.value.single()
        assertEquals(2 to 1, reprise.saison to reprise.episode)
        // The published copy is checked on its own, because the target receives it apart from the
        // row.
        attendre { synchronized(publiees) { publiees.lastOrNull()?.firstOrNull()?.saison != null } }
        assertEquals(2 to 1, synchronized(publiees) { publiees.last().single().let { it.saison to it.episode } })
    }

    @Test
    fun traktResumeRowListsCatalogueTitlesAndResolvesTheEpisodeStream() {
        // Les rapprochements TMDB lient les entrées à leur fiche, que Trakt désigne.
        attendre { !modele.tmdbRowsLoading.value && modele.tmdbTrendingSeries.value.isNotEmpty() }
        // Completes Trakt device authorisation, then records stops at 30 for movie 5001 and 40 for
        // season 2, episode 1 of show 7001.
        runBlocking {
            assertTrue(trakt.pollDeviceToken(trakt.requestDeviceCode()))
            trakt.scrobbleStop(ScrobbleTarget.Movie(5001), 30f)
            trakt.scrobbleStop(ScrobbleTarget.Episode(7001, 2, 1), 40f)
            // Hors catalogue : pas de carte.
            trakt.scrobbleStop(ScrobbleTarget.Movie(5011), 50f)
        }
        // loadTraktContent is called after the scrobbles, so the resume row is built from them.
        modele.loadTraktContent()
        // Two cards are expected, because movie 5011 has no catalogue entry.
        attendre { modele.traktResume.value.size == 2 }
        val parNom = modele.traktResume.value.associateBy { it.item.name }
        assertEquals(30f, parNom.getValue("Le Bal des Mouettes").progress)
        val episode = parNom.getValue("Les Gardiens du Phare")
        // The episode card labels the scrobbled season 2, episode 1 as S02E01.
        assertEquals("S02E01", episode.detail)

        // The episode card resolves to the Xtream series stream of episode 3021 under series 301.
        // The movie card has no series or episode ids and resolves to a movie stream ending in
        // 201.mp4.
        val lecture = runBlocking { modele.resolveResumePlayback(episode) }!!
        assertTrue(lecture.url.endsWith("/series/demo/demo123/3021.mp4"))
        assertEquals("301" to 3021, lecture.seriesId to lecture.episodeId)
        val film = runBlocking { modele.resolveResumePlayback(parNom.getValue("Le Bal des Mouettes")) }!!
        assertEquals(null to null, film.seriesId to film.episodeId)
        assertTrue(film.url.endsWith("/movie/demo/demo123/201.mp4"))
    }

    @Test
    fun homeScreenShowsItsRowsDownToTrendingSeries() {
        // Trakt a un film en cours : la rangée de reprise Trakt est composée.
        attendre { !modele.tmdbRowsLoading.value && modele.tmdbTrendingSeries.value.isNotEmpty() }
        runBlocking {
            assertTrue(trakt.pollDeviceToken(trakt.requestDeviceCode()))
            trakt.scrobbleStop(ScrobbleTarget.Movie(5001), 30f)
        }
        modele.loadTraktContent()
        attendre { modele.traktResume.value.isNotEmpty() }
        // The screen is composed only once the Trakt row has an entry.
        rule.setContent { TvTheme { ecran() } }
        attendre { modele.tmdbTrendingMovies.value.isNotEmpty() }
        rule.onNodeWithText(context.getString(com.jalranor.powtv_mobile.tv.R.string.top_10_movies)).assertExists()
        // La carte porte le titre TMDB du film du catalogue (image, ou affiche de repli sans image).
        fun carte(titre: String) =
            rule.onAllNodes(hasContentDescription(titre) or hasText(titre, substring = true, ignoreCase = true)).onFirst().assertExists()
        carte(modele.tmdbTrendingMovies.value.first().let { it.tmdbMovie.title ?: it.playlistItem.name })
        // Jusqu'en bas de l'accueil : chaque rangée se compose avec ses cartes.
        val rangees = rule.onAllNodes(hasScrollToKeyAction()).onFirst()
        rangees.performScrollToKey("trakt_resume")
        carte("Le Bal des Mouettes")
        rangees.performScrollToKey("trending_series")
        rule.onNodeWithText(context.getString(com.jalranor.powtv_mobile.tv.R.string.trending_series)).assertExists()
        carte(modele.tmdbTrendingSeries.value.first().let { it.tmdbTv.name ?: it.playlistItem.name })
        // The last scroll reaches the recent_channels row.
        rangees.performScrollToKey("recent_channels")
    }
}

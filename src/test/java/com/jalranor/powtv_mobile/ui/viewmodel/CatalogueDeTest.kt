/*
 * Builds the app's real repositories for Robolectric tests, pointed at a local stub server and an
 * in-memory Room database, and hands out the grid, search and settings ViewModels wired to them.
 * Construction starts the server, publishes its address as a system property and opens every
 * DataStore as a file in the given folder, on one scope owned by a single Job. A test calls
 * importerDemo before using the ViewModels and waits on their asynchronous results through
 * attendre. It must call fermer at the end, which undoes each of these steps.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import android.app.Application
import android.os.Looper
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.jalranor.powtv_mobile.data.auth.AuthRepository
import com.jalranor.powtv_mobile.data.device.DeviceRepository
import com.jalranor.powtv_mobile.data.download.DownloadRepository
import com.jalranor.powtv_mobile.data.epg.EpgRepository
import com.jalranor.powtv_mobile.data.local.AppDatabase
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.network.ResolveurDns
import com.jalranor.powtv_mobile.data.network.ServeurDeBase
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.data.recording.RecordingRepository
import com.jalranor.powtv_mobile.data.repository.ActivateurDePlaylist
import com.jalranor.powtv_mobile.data.repository.PlaylistMatcher
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistSyncManager
import com.jalranor.powtv_mobile.data.repository.TmdbRepository
import com.jalranor.powtv_mobile.data.search.MoteurDeRecherche
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.session.UserProfileRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.data.subtitle.SubtitleRepository
import com.jalranor.powtv_mobile.data.trakt.TraktOutboxRepository
import com.jalranor.powtv_mobile.data.trakt.TraktRepository
import com.jalranor.powtv_mobile.di.NetworkModule
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import okhttp3.OkHttpClient
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Les dépôts de l'app sur le serveur local (adresse de base réglée sur lui) et une base Room en
 * mémoire, pour bâtir les ViewModels des grilles, de la recherche et des réglages.
 */
class CatalogueDeTest(private val dossier: File) {
    private val serveur = ServeurLocal()
    /**
     * Port 0 lets the server choose a free port. The address it returns is kept as base and
     * published under ServeurDeBase.PROPRIETE, and fermer clears that property again.
     */
    val base: String = serveur.start(0).also { System.setProperty(ServeurDeBase.PROPRIETE, it) }
    val app: Application = ApplicationProvider.getApplicationContext()
    private val job = Job()
    /**
     * Every DataStore below runs on this IO scope, so cancelling job in fermer stops all of them
     * together.
     */
    private val scope = CoroutineScope(Dispatchers.IO + job)
    /**
     * Each name maps to its own file in the folder, so stores with different names never share
     * data.
     */
    private fun store(nom: String) = PreferenceDataStoreFactory.create(scope = scope) { File(dossier, "$nom.preferences_pb") }
    private val sessionStore = store("session")
    private val client = OkHttpClient()
    private val gson = Gson()
    private val retrofit = NetworkModule.provideRetrofit(gson, client)
    /**
     * The database lives only in memory, so each instance starts empty and loses everything when
     * fermer closes it.
     */
    val db: AppDatabase = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
    /**
     * sessionStore is passed to the session, settings, playlist, playback and user-profile
     * repositories, so they all read the same active-profile data.
     */
    val session = SessionRepository(sessionStore)
    private val settingsStore = store("settings")
    val settings = SettingsRepository(settingsStore, sessionStore)
    private val matcher = PlaylistMatcher()
    val repository: PlaylistRepository
    private val playbackStore = store("playback")
    val playback = PlaybackRepository(playbackStore, sessionStore, session)
    val trakt = TraktRepository(NetworkModule.provideTraktApiService(retrofit), settings, TraktOutboxRepository(app))
    val tmdb = TmdbRepository(NetworkModule.provideTmdbApiService(retrofit), store("tmdb"), app)

    init {
        // The test WorkManager is set up before the sync manager and repository get the
        // application context, so any WorkManager lookup they make finds an instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val api = NetworkModule.provideXtreamApiService(retrofit)
        // The sync manager and the repository receive the same DAO and database, so whatever the
        // sync writes is what the repository reads.
        val sync = PlaylistSyncManager(api, client, client, db, db.playlistDao(), gson, settings, session, app)
        repository = PlaylistRepository(api, client, client, db.playlistDao(), db, gson, settings, session, sync, matcher,
            playbackStore, sessionStore, app)
    }

    /** Le compte Xtream demo/demo123 du serveur, profil actif « p1 », importé dans Room. */
    suspend fun importerDemo(): Profile {
        // The profile id "p1" is the one the tests later use when they hide categories.
        val profil = Profile("p1", "Démo", 0, LoginType.XTREAM, xtreamBaseUrl = base, xtreamUsername = "demo", xtreamPassword = "demo123")
        // The profile is added and made active before the login, which is tied to the same profile
        // id.
        session.addProfile(profil, setActive = true)
        // getOrThrow turns a failed import into an exception, so a broken server setup fails the
        // test at once instead of leaving an empty catalogue.
        repository.loginXtream(base, "demo", "demo123", profil.id) {}.getOrThrow()
        return profil
    }

    /**
     * Each call builds a new ViewModel over the shared repositories, so two ViewModels see the
     * same database and settings.
     */
    fun films() = MoviesViewModel(repository, settings, session, playback, trakt, app)

    fun series() = SeriesViewModel(repository, settings, session, playback, trakt, app)

    /**
     * The search engine reads the same database, DAO and matcher as the playlist repository, so it
     * searches the imported catalogue.
     */
    fun recherche() = SearchViewModel(repository, settings, session, MoteurDeRecherche(db, db.playlistDao(), repository, session, matcher, app), tmdb, app)

    fun reglages(): SettingsViewModel {
        // The settings ViewModel needs several repositories that only it uses, so they are built
        // here from the shared Retrofit instance.
        val supabase = NetworkModule.provideSupabaseService(retrofit)
        val appareil = DeviceRepository(supabase, app)
        val profils = UserProfileRepository(sessionStore, supabase, appareil, session)
        // The one DNS resolver is shared by the EPG repository and the ViewModel.
        val dns = ResolveurDns(settings)
        return SettingsViewModel(
            repository, session, settings, EpgRepository(session, db, db.epgDao(), app, dns), playback, DownloadRepository(app),
            appareil, SubtitleRepository(NetworkModule.provideOpenSubtitlesApiService(retrofit), app, client, settings), trakt,
            RecordingRepository(app, settingsStore, gson), profils, dns, ActivateurDePlaylist(repository, tmdb),
            AuthRepository(supabase, appareil, profils, app), app,
        )
    }

    /** Fait tourner le fil principal (où vivent les viewModelScope, horloge comprise) jusqu'à [condition], 10 s au plus. */
    fun attendre(condition: () -> Boolean) {
        // The deadline is 10 000 ms after the first call. Each pass advances Robolectric's main
        // looper clock by 20 ms, which runs posted and delayed tasks there. It then sleeps 20 ms
        // of real time so the IO threads can progress.
        val fin = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        // The condition is checked once more after the loop, so it passes if it became true right
        // at the deadline and fails the test otherwise.
        assertTrue(condition())
    }

    fun fermer() {
        // Teardown order: close the database, cancel the DataStore scope, stop the server, then
        // drop the address property.
        db.close()
        job.cancel()
        serveur.stop()
        System.clearProperty(ServeurDeBase.PROPRIETE)
    }
}

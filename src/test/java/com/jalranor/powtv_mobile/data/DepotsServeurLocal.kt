/*
 * Starts the local stub server and builds the app's repositories against it for one test, using an
 * in-memory Room database and preference files in a temporary folder. `before()` creates the
 * pieces in dependency order: server, system property, WorkManager, stores, Retrofit, then
 * repositories that take earlier ones as arguments. `after()` releases them in roughly reverse
 * order. A single `Job` owns the DataStore scope, so cancelling it stops the stores' coroutines
 * before the folder is deleted. `surLeCompte()` is called after `before()`, and `attendreEcran`
 * polls a condition while letting Compose settle on each round.
 */
package com.jalranor.powtv_mobile.data

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.jalranor.powtv_mobile.data.api.XtreamApiService
import com.jalranor.powtv_mobile.data.auth.AuthRepository
import com.jalranor.powtv_mobile.data.device.DeviceRepository
import com.jalranor.powtv_mobile.data.local.AppDatabase
import com.jalranor.powtv_mobile.data.network.ServeurDeBase
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.data.repository.ActivateurDePlaylist
import com.jalranor.powtv_mobile.data.repository.PlaylistMatcher
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistSyncManager
import com.jalranor.powtv_mobile.data.repository.SupabasePlaylistRepository
import com.jalranor.powtv_mobile.data.repository.TmdbRepository
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.session.UserProfileRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.di.NetworkModule
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import okhttp3.OkHttpClient
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import java.io.File

/**
 * Le serveur local démarré et les dépôts de l'appli construits comme son composant les construit,
 * pour un test ; tout est fermé après lui (règle à placer avant celle de l'écran).
 */
class DepotsServeurLocal : ExternalResource() {
    /**
     * Created by hand in `before()` rather than declared as a rule, because this class is itself
     * the rule. `dossier.root` throws until `create()` has run.
     */
    private val dossier = TemporaryFolder()
    private val serveur = ServeurLocal()
    /** Annulé après le test : les stores en dépendent, et les coroutines que le test lance. */
    val job = Job()
    /**
     * Robolectric's application context, shared by WorkManager, Room and the repositories that
     * take a `Context`.
     */
    val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * One client is shared by Retrofit, the repositories that take a raw `OkHttpClient`, and every
     * `supabase` read.
     */
    val client = OkHttpClient()
    /**
     * Set in `before()` from the port the server actually bound; reading it earlier throws.
     */
    lateinit var base: String

    lateinit var db: AppDatabase
    lateinit var session: SessionRepository
    lateinit var settings: SettingsRepository
    lateinit var device: DeviceRepository
    lateinit var profils: UserProfileRepository
    lateinit var auth: AuthRepository
    lateinit var tmdb: TmdbRepository
    lateinit var playlists: PlaylistRepository
    lateinit var distantes: SupabasePlaylistRepository
    lateinit var activateur: ActivateurDePlaylist
    lateinit var lecture: PlaybackRepository
    lateinit var xtream: XtreamApiService
    /**
     * Builds a new Retrofit and service on every read. `device`, `profils`, `auth` and `distantes`
     * therefore each hold their own instance over the same client.
     */
    val supabase get() = NetworkModule.provideSupabaseService(NetworkModule.provideRetrofit(Gson(), client))

    override fun before() {
        dossier.create()
        // Port 0 lets the system choose a free port; the returned URL is what the rest of setup
        // uses.
        base = serveur.start(0)
        // Set before any Retrofit or repository is built, so code that reads this property during
        // construction already sees the local server.
        System.setProperty(ServeurDeBase.PROPRIETE, base)
        // Lets any `WorkManager.getInstance` call made by the repositories find an instance under
        // Robolectric.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val scope = CoroutineScope(Dispatchers.IO + job)
        // One file per name. Each name is opened once and the resulting store is passed around,
        // because DataStore forbids two active instances on the same file in one process.
        fun store(nom: String) = PreferenceDataStoreFactory.create(scope = scope) { File(dossier.root, "$nom.preferences_pb") }
        val sessionStore = store("session")
        val retrofit = NetworkModule.provideRetrofit(Gson(), client)
        xtream = NetworkModule.provideXtreamApiService(retrofit)
        // Shared by `PlaylistRepository` and `PlaybackRepository`, for the same
        // one-instance-per-file reason.
        val playbackStore = store("playback")
        db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        session = SessionRepository(sessionStore)
        settings = SettingsRepository(store("settings"), sessionStore)
        device = DeviceRepository(supabase, context)
        profils = UserProfileRepository(sessionStore, supabase, device, session)
        auth = AuthRepository(supabase, device, profils, context)
        tmdb = TmdbRepository(NetworkModule.provideTmdbApiService(retrofit), store("tmdb_cache"), context)
        // Built before `playlists` because `PlaylistRepository` receives it.
        val sync = PlaylistSyncManager(xtream, client, client, db, db.playlistDao(), Gson(), settings, session, context)
        playlists = PlaylistRepository(xtream, client, client, db.playlistDao(), db, Gson(), settings, session, sync,
            PlaylistMatcher(), playbackStore, sessionStore, context)
        // Depends on `auth` and `playlists`, so it must come after both.
        distantes = SupabasePlaylistRepository(supabase, device, auth, session, playlists, sessionStore)
        activateur = ActivateurDePlaylist(playlists, tmdb)
        lecture = PlaybackRepository(playbackStore, sessionStore, session)
    }

    override fun after() {
        // The database is closed first, then the job is cancelled so no store coroutine is still
        // writing when the folder is deleted last.
        db.close()
        job.cancel()
        serveur.stop()
        // Cleared so a later test does not pick up the URL of a server that is now stopped.
        System.clearProperty(ServeurDeBase.PROPRIETE)
        dossier.delete()
    }

    /** L'appareil rattaché au compte de test, avec les playlists du compte. */
    suspend fun surLeCompte() {
        // Run before login, since `auth` and `profils` hold this same `DeviceRepository`.
        device.fetchStatus()
        // Fails the test here if login fails, rather than later in the playlist sync.
        assertTrue(auth.loginWithEmail("test@exemple.fr", "motdepasse").isSuccess)
        distantes.syncPlaylists()
    }
}

/** [attendre], l'écran recomposé à chaque tour : ce qu'un effet de l'écran fait d'un nouvel état compte aussi. */
fun ComposeTestRule.attendreEcran(delaiMs: Long = 10_000, condition: () -> Boolean) = attendre(delaiMs) { waitForIdle(); condition() }

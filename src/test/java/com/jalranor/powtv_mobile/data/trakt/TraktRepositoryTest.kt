/*
 * Drives TraktRepository against the local server's Trakt endpoints: device-code login,
 * scrobbling, an offline outbox replayed by TraktSyncWorker, sync between two instances, and
 * periodic scheduling. Each depot() call builds a fresh repository with empty memory but the same
 * settings DataStores and outbox, so surviving state must come from storage or the server.
 * AppTrakt replaces the Hilt application so the worker reaches whichever repository the test
 * assigned. The base address goes through a system property set before each repository is built.
 */
package com.jalranor.powtv_mobile.data.trakt

import android.app.Application
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.jalranor.powtv_mobile.data.network.ServeurDeBase
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.di.NetworkModule
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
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
import org.robolectric.annotation.Config

/** Application de test : son composant ne donne que le point d'entrée du worker. */
class AppTrakt : Application(), GeneratedComponentManager<Any> {
    /**
     * Must be assigned before the worker runs; reading it earlier throws.
     */
    lateinit var depot: TraktRepository
    /**
     * The component answers only the worker's entry point, handing back the current depot.
     */
    override fun generatedComponent(): Any = object : GeneratedComponent, TraktSyncWorker.TraktSyncEntryPoint {
        override fun traktRepository() = depot
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = AppTrakt::class)
class TraktRepositoryTest {
    /**
     * Fresh files per test, so settings and token never carry over between tests.
     */
    @get:Rule
    val dossier = TemporaryFolder()

    private val serveur = ServeurLocal()
    private lateinit var url: String
    /**
     * Parent of the DataStore scope; cancelAndJoin in arreter waits for its coroutines to finish.
     */
    private val job = Job()
    private lateinit var settings: SettingsRepository
    private val app: AppTrakt = ApplicationProvider.getApplicationContext()
    /**
     * One outbox shared by every repository this test builds, so writes queued by one are visible
     * to the worker's.
     */
    private val outbox = TraktOutboxRepository(app)

    @Before
    fun demarrer() {
        url = serveur.start(0)
        val scope = CoroutineScope(Dispatchers.IO + job)
        settings = SettingsRepository(
            PreferenceDataStoreFactory.create(scope = scope) { File(dossier.root, "settings.preferences_pb") },
            PreferenceDataStoreFactory.create(scope = scope) { File(dossier.root, "session.preferences_pb") },
        )
    }

    @After
    fun arreter() = runBlocking {
        System.clearProperty(ServeurDeBase.PROPRIETE)
        serveur.stop()
        job.cancelAndJoin()
    }

    /** Un dépôt neuf (rien en mémoire) sur le serveur donné, avec les mêmes réglages et la même file. */
    private fun depot(base: String = url): TraktRepository {
        // Set before the service is built, so this repository talks to base.
        System.setProperty(ServeurDeBase.PROPRIETE, base)
        val api = NetworkModule.provideTraktApiService(
            NetworkModule.provideRetrofit(NetworkModule.provideGson(), OkHttpClient()),
        )
        return TraktRepository(api, settings, outbox)
    }

    /**
     * The token lands in the shared settings, so repositories built after this one start
     * connected.
     */
    private suspend fun connecte(): TraktRepository = depot().also { assertTrue(it.pollDeviceToken(it.requestDeviceCode())) }

    @Test
    fun connectingWithTheDeviceCodeStoresTheToken() = runBlocking {
        val depot = depot()
        assertFalse(depot.isConnectedFlow().first())
        val code = depot.requestDeviceCode()
        assertTrue(depot.pollDeviceToken(code))
        assertTrue(depot.isConnectedFlow().first())
        // The user name comes from the stub's answer to the token request.
        assertEquals("powtv", settings.traktUser.first())
        // Le code est consommé : l'interroger encore échoue sans toucher au jeton.
        val jeton = settings.traktToken.first()
        assertFalse(depot.pollDeviceToken(code))
        assertEquals(jeton, settings.traktToken.first())
    }

    @Test
    fun scrobbleStopPastTheThresholdAddsToHistoryAndBelowKeepsAResumePoint() = runBlocking {
        val depot = connecte()
        // 92% passes the history threshold and 40% stays below it, giving one history entry and
        // one resume point.
        depot.scrobbleStart(ScrobbleTarget.Movie(550), 3f)
        depot.scrobbleStop(ScrobbleTarget.Movie(550), 92f)
        depot.scrobbleStop(ScrobbleTarget.Episode(1399, 1, 2), 40f)
        settings.setTraktScrobble(false)
        // Scrobbling is off, so this 95% stop is not recorded: history holds only 550, not 680.
        depot.scrobbleStop(ScrobbleTarget.Movie(680), 95f)

        assertEquals(listOf(550), depot.getHistory().map { it.movie?.ids?.tmdb })
        // The in-memory watched set follows the scrobble as well.
        assertEquals(setOf(550), depot.watchedTmdbs.value)
        val reprise = depot.getPlaybackProgress().single()
        assertEquals(1399, reprise.show?.ids?.tmdb)
        assertEquals(TraktEpisode(1, 2), reprise.episode)
        assertEquals(40f, reprise.progress)
    }

    @Test
    fun aWriteMadeWhileTheServerIsDownWaitsInTheOutboxAndTheNextSyncSendsIt() = runBlocking {
        connecte()
        // The port is freed when use closes the socket, so nothing listens there and every call
        // fails as if the server were down.
        val ferme = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }
        val horsLigne = depot(ferme)
        horsLigne.markWatched(550, true)
        horsLigne.addToWatchlist(1399, false)
        horsLigne.markEpisodeWatched(1399, 1, 1)
        // Four writes leave three queued actions: the unmark for episode 1×1 replaces its earlier
        // mark.
        horsLigne.unmarkEpisodeWatched(1399, 1, 1)
        // The in-memory set updates even though the server could not be reached.
        assertEquals(setOf(550), horsLigne.watchedTmdbs.value)
        assertEquals(
            listOf(TraktOutboxAction.MARK_WATCHED, TraktOutboxAction.ADD_WATCHLIST, TraktOutboxAction.UNMARK_EPISODE_WATCHED),
            outbox.pending().map { it.action },
        )

        // The worker reaches this online repository through AppTrakt's entry point.
        app.depot = depot()
        // doWork is called directly, without WorkManager.
        val resultat = TestListenableWorkerBuilder<TraktSyncWorker>(app).build().doWork()
        assertEquals(ListenableWorker.Result.success(), resultat)
        assertTrue(outbox.pending().isEmpty())
        assertEquals(setOf(550), app.depot.watchedTmdbs.value)
        assertEquals(setOf(1399), app.depot.watchlistTmdbs.value)
        // The mark then unmark leave the episode unwatched on the server.
        assertTrue(app.depot.watchedEpisodesByShow.value.isEmpty())
    }

    @Test
    fun theWatchedSetAndTheResumeListComeBackFromTheServer() = runBlocking {
        val ici = connecte()
        ici.markWatched(27205, true)
        ici.markEpisodeWatched(1399, 1, 1)
        // All three writes reach the server, since this repository is online.
        ici.scrobblePause(ScrobbleTarget.Episode(1399, 1, 2), 30f)

        val ailleurs = depot()
        ailleurs.sync()
        // Show 1399 is in the watched set once one of its episodes is watched.
        assertEquals(setOf(27205, 1399), ailleurs.watchedTmdbs.value)
        assertEquals(mapOf(1399 to setOf(TraktRepository.EpisodeKey(1, 1))), ailleurs.watchedEpisodesByShow.value)
        assertEquals(listOf(30f), ailleurs.getPlaybackProgress().map { it.progress })

        // Un changement fait depuis un autre appareil revient à la sync suivante.
        ici.unmarkWatched(27205, true)
        // The next sync replaces the set rather than merging it, so 27205 drops out.
        ailleurs.sync()
        assertEquals(setOf(1399), ailleurs.watchedTmdbs.value)
    }

    @Test
    fun scheduleKeepsOnePeriodicSyncThatNeedsTheNetwork() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        TraktSyncWorker.schedule(app)
        // Scheduling twice must still leave one unique "trakt-sync" work, which single() checks.
        TraktSyncWorker.schedule(app)
        val travail = WorkManager.getInstance(app).getWorkInfosForUniqueWork("trakt-sync").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, travail.state)
        assertEquals(NetworkType.CONNECTED, travail.constraints.requiredNetworkType)
    }
}

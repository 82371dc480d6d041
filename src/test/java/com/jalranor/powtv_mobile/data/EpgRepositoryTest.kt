/*
 * Tests the TV guide repository: sync from the stub server's `xmltv.php`, matching guide channels
 * to catalogue items, and the now-playing and per-channel queries. A second JDK `HttpServer`
 * serves a truncated and an empty XMLTV file to check that bad downloads leave the stored guide
 * alone. `ouvrir()` builds the repositories, registers profile `p1` as active, and installs a
 * component into `Appli` so WorkManager-run workers find their dependencies. The import test
 * drives the enqueued sync worker through the WorkManager test driver, then polls its state until
 * it finishes.
 */
package com.jalranor.powtv_mobile.data

import android.app.Application
import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.jalranor.powtv_mobile.data.api.XtreamApiService
import com.jalranor.powtv_mobile.data.direct.DirectMaintenantRepository
import com.jalranor.powtv_mobile.data.epg.EpgDao
import com.jalranor.powtv_mobile.data.epg.EpgPeriodiqueWorker
import com.jalranor.powtv_mobile.data.epg.EpgRepository
import com.jalranor.powtv_mobile.data.epg.EpgSyncWorker
import com.jalranor.powtv_mobile.data.local.AppDatabase
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.network.ResolveurDns
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistMatcher
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistSyncManager
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
import com.sun.net.httpserver.HttpServer
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Guide TV : synchro depuis le xmltv.php du serveur local, rattachement aux chaînes, lectures. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EpgRepositoryTest.Appli::class)
class EpgRepositoryTest {
    /** Application de test : les Workers y trouvent leurs dépendances, comme par le composant Hilt. */
    class Appli : Application(), GeneratedComponentManager<Any> {
        /**
         * Assigned in `ouvrir()` before any worker is built; a worker reading it earlier would
         * throw.
         */
        lateinit var composant: Any
        override fun generatedComponent(): Any = composant
    }

    /**
     * Supplies exactly the three repositories that `EpgSyncWorker`'s entry point asks for.
     */
    private class Composant(val epg: EpgRepository, val playlists: PlaylistRepository, val session: SessionRepository) :
        EpgSyncWorker.EpgSyncEntryPoint, GeneratedComponent {
        override fun epgRepository() = epg
        override fun playlistRepository() = playlists
        override fun sessionRepository() = session
    }

    @get:Rule
    val dossier = TemporaryFolder()
    private val job = Job()
    private val serveur = ServeurLocal()
    // Fichiers XMLTV défectueux, servis tels quels.
    private val fichiers = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private lateinit var db: AppDatabase
    private lateinit var epg: EpgRepository
    private lateinit var playlists: PlaylistRepository
    private lateinit var direct: DirectMaintenantRepository
    private lateinit var profil: Profile
    private lateinit var context: Context
    private lateinit var sessionRepository: SessionRepository

    @Before
    fun ouvrir() = runBlocking {
        context = ApplicationProvider.getApplicationContext()
        // `SynchronousExecutor` runs WorkManager's own bookkeeping inline. Deferred work still
        // waits until the test driver releases its delay and constraints.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        val scope = CoroutineScope(Dispatchers.IO + job)
        val session = PreferenceDataStoreFactory.create(scope = scope) { File(dossier.root, "session.preferences_pb") }
        val settings = PreferenceDataStoreFactory.create(scope = scope) { File(dossier.root, "settings.preferences_pb") }
        val playback = PreferenceDataStoreFactory.create(scope = scope) { File(dossier.root, "playback.preferences_pb") }
        sessionRepository = SessionRepository(session)
        val settingsRepository = SettingsRepository(settings, session)
        // The guide repository and the now-playing repository both read `db.epgDao()`, so they see
        // the same rows.
        epg = EpgRepository(sessionRepository, db, db.epgDao(), context, ResolveurDns(settingsRepository))
        direct = DirectMaintenantRepository(epg, db.epgDao(), db.playlistDao(),
            PlaybackRepository(playback, session, sessionRepository), sessionRepository, settingsRepository)
        // The same URL serves as the Retrofit base and as the profile's Xtream address.
        val base = serveur.start(0)
        val client = OkHttpClient()
        val gson = Gson()
        val api = Retrofit.Builder().baseUrl(base).client(client).addConverterFactory(GsonConverterFactory.create(gson))
            .build().create(XtreamApiService::class.java)
        val sync = PlaylistSyncManager(api, client, client, db, db.playlistDao(), gson, settingsRepository, sessionRepository, context)
        playlists = PlaylistRepository(api, client, client, db.playlistDao(), db, gson, settingsRepository, sessionRepository,
            sync, PlaylistMatcher(), playback, session, context)
        profil = Profile("p1", "Salon", 0, LoginType.XTREAM, xtreamBaseUrl = base,
            xtreamUsername = "demo", xtreamPassword = "demo123")
        // `setActive = true` makes `p1` the profile the workers and repositories read as current.
        sessionRepository.addProfile(profil, setActive = true)
        (context as Appli).composant = Composant(epg, playlists, sessionRepository)
        // `/tronque.xml` ends inside an unclosed `programme` with `tv` also unclosed. `/vide.xml`
        // is well-formed but holds no channel or programme.
        mapOf(
            "/tronque.xml" to "<?xml version=\"1.0\"?><tv><channel id=\"a\"><display-name>A</display-name></channel>" +
                "<programme start=\"20240101000000 +0000\" stop=\"20240101010000 +0000\" channel=\"a\"><title>X</title>",
            "/vide.xml" to "<?xml version=\"1.0\"?><tv generator-info-name=\"vide\"></tv>",
        ).forEach { (chemin, corps) ->
            fichiers.createContext(chemin) { ex ->
                val octets = corps.toByteArray()
                // The declared length is the byte count, not the character count; `use` closes the
                // body, which ends the exchange.
                ex.sendResponseHeaders(200, octets.size.toLong())
                ex.responseBody.use { it.write(octets) }
            }
        }
        fichiers.start()
    }

    @After
    fun fermer() {
        // `stop(0)` returns without waiting for open exchanges. `closeWorkDatabase` releases the
        // test WorkManager's database before the next test initializes a new one.
        fichiers.stop(0)
        serveur.stop()
        db.close()
        WorkManagerTestInitHelper.closeWorkDatabase()
        job.cancel()
    }

    /**
     * `get()` blocks on the future returned by WorkManager.
     */
    private fun travaux(nom: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(nom).get()

    @Test
    fun theImportStartsTheSyncWhichMapsTheCatalogueChannelsAndTellsWhatIsOn() = runBlocking {
        // La fin de l'import du compte demande la synchro du guide (Worker différé, sous contraintes).
        playlists.loginXtream(profil.xtreamBaseUrl!!, "demo", "demo123", "p1", importIfStale = true) {}.getOrThrow()
        // `single` fails unless exactly one entry under this unique name is enqueued.
        val id = travaux("epg-sync-").single { it.state == WorkInfo.State.ENQUEUED }.id
        // Initializing with `WorkManagerTestInitHelper` makes the driver non-null. Releasing the
        // initial delay and the constraints lets the deferred sync run.
        WorkManagerTestInitHelper.getTestDriver(context)!!.run {
            setInitialDelayMet(id)
            setAllConstraintsMet(id)
        }
        // Polls every 50 ms. `withTimeout` throws if the work has not reached a finished state
        // within 30 s.
        val fin = withTimeout(30_000) {
            var info = WorkManager.getInstance(context).getWorkInfoById(id).get()!!
            while (!info.state.isFinished) {
                delay(50)
                info = WorkManager.getInstance(context).getWorkInfoById(id).get()!!
            }
            info.state
        }
        assertEquals(WorkInfo.State.SUCCEEDED, fin)
        // Le guide publié est ensuite tenu à jour périodiquement.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), travaux("epg-auto-refresh").map { it.state })

        // 8 chaînes de 30 créneaux d'une heure (6 h avant, 24 h après).
        val statut = epg.getStatus()!!
        // 240 = 8 channels × 30 one-hour slots.
        assertEquals(240, statut.programs)
        assertEquals(8, statut.channelsWithEpg)
        assertNotNull(statut.updatedAt)

        // Les chaînes importées par leur identifiant de guide ; une entrée sans identifiant par son nom.
        val chaines = db.playlistDao().getProfileIdentities("p1")
            .let { ids -> db.playlistDao().getItemsByIds(ids.map { it.localId }) }
            .filter { it.streamType == StreamType.LIVE }
        // These two items are passed in directly rather than read from the database. `parNom` has
        // no guide id, so only its name can match (expected `horizontv.fr`). `inconnue` matches
        // nothing and is expected to map to `null`.
        val parNom = PlaylistItem(localId = 1000, name = "FR | Horizon TV HD", streamUrl = "http://h/horizon", profileId = "p1")
        val inconnue = PlaylistItem(localId = 1001, name = "Chaîne inconnue", streamUrl = "http://h/inconnue", profileId = "p1")
        val a = System.currentTimeMillis()
        val enCours = epg.getNowPlaying(profil, chaines + parNom + inconnue, a)
        // The expected list follows the input order: the imported channels' own guide ids, then
        // `horizontv.fr`, then `null`.
        assertEquals(
            chaines.map { it.epgChannelId } + "horizontv.fr" + null,
            (chaines + parNom + inconnue).map { enCours[it.localId]?.channelId },
        )
        // Every returned programme must be titled and must cover instant `a`: `start <= a < stop`.
        enCours.values.forEach { assertTrue(it.title.isNotBlank() && it.start <= a && a < it.stop) }
        // Within the window `[a, a+1]`, the only programme starting at or before `a` must be the
        // one already reported as now playing.
        assertEquals(
            listOf(enCours[1000]),
            epg.getProgramsForChannel(profil, parNom, a, a + 1).filter { it.start <= a },
        )
        // « En direct en ce moment » : les chaînes favorites avec leur programme en cours.
        val canalAzur = chaines.single { it.name == "Canal Azur" }
        // Both favourites are put in the database, since `charger()` reads favourites from there
        // rather than from the list passed above.
        db.playlistDao().setFavorite(canalAzur.localId, true)
        db.playlistDao().insertAll(listOf(parNom.copy(isFavorite = true)))
        // Results are sorted by local id so they can be compared to the expected titles in that
        // same id order.
        assertEquals(
            listOf(canalAzur.localId, 1000).map { enCours[it]!!.title },
            direct.charger().map { it.chaine.localId to it.titre }.sortedBy { it.first }.map { it.second },
        )

        // Décalage du profil : à « a », on lit ce que le fichier annonce une heure plus tôt.
        val heure = 3_600_000L
        // Example: with `epgOffsetHours = 1`, a file slot of 19:00–20:00 read at instant `a - 1 h`
        // must come back as 20:00–21:00 when read at `a`.
        val plusTot = epg.getNowPlaying(profil, listOf(canalAzur), a - heure)[canalAzur.localId]!!
        assertEquals(
            plusTot.copy(start = plusTot.start + heure, stop = plusTot.stop + heure),
            epg.getNowPlaying(profil.copy(epgOffsetHours = 1), listOf(canalAzur), a)[canalAzur.localId],
        )
    }

    @Test
    fun aFreshTruncatedOrEmptyGuideLeavesThePreviousOneInPlace() = runBlocking {
        // The first refresh downloads from the stub server and stores a guide to compare against.
        assertTrue(epg.refreshEpg(profil))
        val avant = epg.getStatus()
        val base = "http://127.0.0.1:${fichiers.address.port}"

        // Guide encore frais (intervalle de 24 h) : rien n'est téléchargé, sauf dans la marge.
        assertTrue(epg.refreshEpg(profil.copy(epgUrl = "$base/tronque.xml")))
        // A 24 h margin makes the fresh guide count as due, so the truncated file is downloaded,
        // rejected, and `false` is returned.
        assertFalse(epg.refreshEpg(profil.copy(epgUrl = "$base/tronque.xml"), margeMs = 24 * 3_600_000L))
        // `force` skips the freshness check; the empty file is then rejected too.
        assertFalse(epg.refreshEpg(profil.copy(epgUrl = "$base/vide.xml"), force = true))

        assertEquals(avant, epg.getStatus())
        // Aliases from the first sync survive both rejected downloads.
        assertEquals("canalazur.fr", epg.getAliases("p1")[epg.normalizeName("Canal Azur")])
        // Rien ne reste dans la zone de préparation.
        assertEquals(0, db.epgDao().countByProfile(EpgDao.staging("p1")))
        assertTrue(db.epgDao().getAliases(EpgDao.staging("p1")).isEmpty())
    }

    @Test
    fun thePeriodicWorkerAsksASyncOnlyForAProfileWithAGuide() = runBlocking {
        // `doWork()` is called directly twice on the same worker, bypassing WorkManager's own
        // scheduling.
        val periodique = TestListenableWorkerBuilder<EpgPeriodiqueWorker>(context).build()
        // With `showEpg = false`, no unique `epg-sync-p1` work may be enqueued.
        sessionRepository.updateProfile(profil.copy(showEpg = false))
        periodique.doWork()
        assertTrue(travaux("epg-sync-p1").isEmpty())
        sessionRepository.updateProfile(profil)
        periodique.doWork()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), travaux("epg-sync-p1").map { it.state })
    }

    @Test
    fun xmltvTimesAreReadWithTheirUtcOffset() {
        // The offset is subtracted: 20:30 at `+0100` is 19:30 UTC.
        assertEquals(Instant.parse("2024-03-01T19:30:00Z").toEpochMilli(), EpgRepository.lireHeure("20240301203000 +0100"))
        // Twelve digits without seconds or offset are read as UTC.
        assertEquals(Instant.parse("2024-03-01T20:30:00Z").toEpochMilli(), EpgRepository.lireHeure("202403012030"))
        // A dashed date and month 13 both return `null` rather than throwing.
        assertNull(EpgRepository.lireHeure("2024-03-01"))
        assertNull(EpgRepository.lireHeure("20241301203000 +0000"))
    }
}

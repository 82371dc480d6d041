package com.jalranor.powtv_mobile.data

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.jalranor.powtv_mobile.data.direct.DirectMaintenantRepository
import com.jalranor.powtv_mobile.data.epg.EpgDao
import com.jalranor.powtv_mobile.data.epg.EpgRepository
import com.jalranor.powtv_mobile.data.local.AppDatabase
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.network.ResolveurDns
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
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

/** Guide TV : synchro depuis le xmltv.php du serveur local, rattachement aux chaînes, lectures. */
@RunWith(RobolectricTestRunner::class)
class EpgRepositoryTest {
    @get:Rule
    val dossier = TemporaryFolder()
    private val job = Job()
    private val serveur = ServeurLocal()
    // Fichiers XMLTV défectueux, servis tels quels.
    private val fichiers = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private lateinit var db: AppDatabase
    private lateinit var epg: EpgRepository
    private lateinit var direct: DirectMaintenantRepository
    private lateinit var profil: Profile

    @Before
    fun ouvrir() = runBlocking {
        val context: Context = ApplicationProvider.getApplicationContext()
        db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        val scope = CoroutineScope(Dispatchers.IO + job)
        val session = PreferenceDataStoreFactory.create(scope = scope) { File(dossier.root, "session.preferences_pb") }
        val settings = PreferenceDataStoreFactory.create(scope = scope) { File(dossier.root, "settings.preferences_pb") }
        val playback = PreferenceDataStoreFactory.create(scope = scope) { File(dossier.root, "playback.preferences_pb") }
        val sessionRepository = SessionRepository(session)
        val settingsRepository = SettingsRepository(settings, session)
        epg = EpgRepository(sessionRepository, db, db.epgDao(), context, ResolveurDns(settingsRepository))
        direct = DirectMaintenantRepository(epg, db.epgDao(), db.playlistDao(),
            PlaybackRepository(playback, session, sessionRepository), sessionRepository, settingsRepository)
        profil = Profile("p1", "Salon", 0, LoginType.XTREAM, xtreamBaseUrl = serveur.start(0),
            xtreamUsername = "demo", xtreamPassword = "demo123")
        sessionRepository.addProfile(profil, setActive = true)
        mapOf(
            "/tronque.xml" to "<?xml version=\"1.0\"?><tv><channel id=\"a\"><display-name>A</display-name></channel>" +
                "<programme start=\"20240101000000 +0000\" stop=\"20240101010000 +0000\" channel=\"a\"><title>X</title>",
            "/vide.xml" to "<?xml version=\"1.0\"?><tv generator-info-name=\"vide\"></tv>",
        ).forEach { (chemin, corps) ->
            fichiers.createContext(chemin) { ex ->
                val octets = corps.toByteArray()
                ex.sendResponseHeaders(200, octets.size.toLong())
                ex.responseBody.use { it.write(octets) }
            }
        }
        fichiers.start()
    }

    @After
    fun fermer() {
        fichiers.stop(0)
        serveur.stop()
        db.close()
        job.cancel()
    }

    private fun chaine(localId: Int, nom: String, idGuide: String?) =
        PlaylistItem(localId = localId, id = "$localId", name = nom, streamUrl = "http://h/$localId",
            epgChannelId = idGuide, profileId = "p1")

    @Test
    fun syncStoresTheGuideAndTellsWhatIsOnForEachChannel() = runBlocking {
        assertTrue(epg.refreshEpg(profil))

        // 8 chaînes de 30 créneaux d'une heure (6 h avant, 24 h après).
        val statut = epg.getStatus()!!
        assertEquals(240, statut.programs)
        assertEquals(8, statut.channelsWithEpg)
        assertNotNull(statut.updatedAt)

        val parId = chaine(1, "Canal Azur", "canalazur.fr")
        val parNom = chaine(2, "FR | Horizon TV HD", null)
        val inconnue = chaine(3, "Chaîne inconnue", null)
        val a = System.currentTimeMillis()
        val enCours = epg.getNowPlaying(profil, listOf(parId, parNom, inconnue), a)
        assertEquals(setOf(1, 2), enCours.keys)
        assertEquals("canalazur.fr", enCours[1]!!.channelId)
        assertEquals("horizontv.fr", enCours[2]!!.channelId)
        enCours.values.forEach { assertTrue(it.title.isNotBlank() && it.start <= a && a < it.stop) }
        assertEquals(
            listOf(enCours[2]),
            epg.getProgramsForChannel(profil, parNom, a, a + 1).filter { it.start <= a },
        )
        // « En direct en ce moment » : les chaînes favorites avec leur programme en cours.
        db.playlistDao().insertAll(listOf(parId, parNom, inconnue).map { it.copy(isFavorite = true) })
        assertEquals(
            listOf(1, 2).map { enCours[it]!!.title },
            direct.charger().sortedBy { it.chaine.localId }.map { it.titre },
        )

        // Décalage du profil : à « a », on lit ce que le fichier annonce une heure plus tôt.
        val heure = 3_600_000L
        val plusTot = epg.getNowPlaying(profil, listOf(parId), a - heure)[1]!!
        assertEquals(
            plusTot.copy(start = plusTot.start + heure, stop = plusTot.stop + heure),
            epg.getNowPlaying(profil.copy(epgOffsetHours = 1), listOf(parId), a)[1],
        )
    }

    @Test
    fun aFreshTruncatedOrEmptyGuideLeavesThePreviousOneInPlace() = runBlocking {
        assertTrue(epg.refreshEpg(profil))
        val avant = epg.getStatus()
        val base = "http://127.0.0.1:${fichiers.address.port}"

        // Guide encore frais (intervalle de 24 h) : rien n'est téléchargé, sauf dans la marge.
        assertTrue(epg.refreshEpg(profil.copy(epgUrl = "$base/tronque.xml")))
        assertFalse(epg.refreshEpg(profil.copy(epgUrl = "$base/tronque.xml"), margeMs = 24 * 3_600_000L))
        assertFalse(epg.refreshEpg(profil.copy(epgUrl = "$base/vide.xml"), force = true))

        assertEquals(avant, epg.getStatus())
        assertEquals("canalazur.fr", epg.getAliases("p1")[epg.normalizeName("Canal Azur")])
        // Rien ne reste dans la zone de préparation.
        assertEquals(0, db.epgDao().countByProfile(EpgDao.staging("p1")))
        assertTrue(db.epgDao().getAliases(EpgDao.staging("p1")).isEmpty())
    }

    @Test
    fun xmltvTimesAreReadWithTheirUtcOffset() {
        assertEquals(Instant.parse("2024-03-01T19:30:00Z").toEpochMilli(), EpgRepository.lireHeure("20240301203000 +0100"))
        assertEquals(Instant.parse("2024-03-01T20:30:00Z").toEpochMilli(), EpgRepository.lireHeure("202403012030"))
        assertNull(EpgRepository.lireHeure("2024-03-01"))
        assertNull(EpgRepository.lireHeure("20241301203000 +0000"))
    }
}

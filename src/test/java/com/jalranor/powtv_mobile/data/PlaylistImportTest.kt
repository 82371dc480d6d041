/*
 * Drives the playlist import path end to end under Robolectric. A ServeurLocal on a free port
 * answers the Xtream panel and get.php requests, and PlaylistRepository with its
 * PlaylistSyncManager writes the catalogue into an in-memory Room database that MoteurDeRecherche
 * then searches. preparer wires every object by hand around one session DataStore, one
 * OkHttpClient and one Gson, so the repository, the sync manager and the search engine all read
 * the same profiles and database. The tests read rows back through each profile's identities and
 * check type counts, built URLs, user state kept across re-imports, extra M3U sources, fuzzy and
 * symbol search, and the cause given for each failing account.
 */
package com.jalranor.powtv_mobile.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.jalranor.powtv_mobile.data.api.XtreamApiService
import com.jalranor.powtv_mobile.data.local.AppDatabase
import com.jalranor.powtv_mobile.data.model.M3uSource
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.repository.PlaylistMatcher
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistSyncManager
import com.jalranor.powtv_mobile.data.search.MoteurDeRecherche
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
import com.jalranor.powtv_mobile.util.CauseEchecPlaylist
import com.jalranor.powtv_mobile.util.EchecPlaylistException
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Import d'un compte Xtream et d'une liste get.php du serveur local dans Room, puis recherche. */
@RunWith(RobolectricTestRunner::class)
class PlaylistImportTest {
    /**
     * Fresh directory for each test that holds the DataStore files, so preferences never carry
     * over from one test to the next.
     */
    @get:Rule
    val dossier = TemporaryFolder()
    /**
     * Started in preparer and stopped in fermer; its URL becomes base.
     */
    private val serveur = ServeurLocal()
    /**
     * Parent of the DataStore scope; cancelling it in fermer ends the coroutines of every store
     * created in preparer.
     */
    private val job = Job()
    /**
     * URL returned by serveur.start; the expected stream URLs append "live/..." and "movie/..."
     * directly to it.
     */
    private lateinit var base: String
    private lateinit var db: AppDatabase
    private lateinit var session: SessionRepository
    private lateinit var repository: PlaylistRepository
    private lateinit var moteur: MoteurDeRecherche

    @Before
    fun preparer() {
        // Port 0 lets the server take any free port; the returned URL serves both as the Retrofit
        // base and as the prefix of every expected URL.
        base = serveur.start(0)
        val context: Context = ApplicationProvider.getApplicationContext()
        // Puts WorkManager in test mode before any import, because the import schedules the
        // "playlist-auto-refresh" work that the first test looks up.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val scope = CoroutineScope(Dispatchers.IO + job)
        // Each store gets its own file under the temporary folder, and all of them share the
        // cancellable scope.
        fun store(nom: String) = PreferenceDataStoreFactory.create(scope = scope) { File(dossier.root, "$nom.preferences_pb") }
        // The one session store is passed to SessionRepository, SettingsRepository and
        // PlaylistRepository, so a profile added through session is seen by all three.
        val sessionStore = store("session")
        db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        val client = OkHttpClient()
        val gson = Gson()
        // Retrofit requires a base URL ending in "/", which the server URL satisfies.
        val api = Retrofit.Builder().baseUrl(base).client(client).addConverterFactory(GsonConverterFactory.create(gson))
            .build().create(XtreamApiService::class.java)
        session = SessionRepository(sessionStore)
        val settings = SettingsRepository(store("settings"), sessionStore)
        // The same OkHttpClient fills both client parameters here and in PlaylistRepository.
        val sync = PlaylistSyncManager(api, client, client, db, db.playlistDao(), gson, settings, session, context)
        val matcher = PlaylistMatcher()
        repository = PlaylistRepository(api, client, client, db.playlistDao(), db, gson, settings, session, sync, matcher,
            store("playback"), sessionStore, context)
        // Shares the database, repository, session and matcher with the import path, so it
        // searches exactly what the tests import.
        moteur = MoteurDeRecherche(db, db.playlistDao(), repository, session, matcher, context)
    }

    @After
    fun fermer() {
        // Closes the database first, then stops the DataStore coroutines and finally the server.
        db.close()
        job.cancel()
        serveur.stop()
    }

    /**
     * Two-step read: the profile's identity rows give the local ids, then the items are loaded by
     * those ids.
     */
    private suspend fun items(profil: String) = db.playlistDao().getProfileIdentities(profil)
        .let { ids -> db.playlistDao().getItemsByIds(ids.map { it.localId }) }

    /**
     * Counts items per stream type, e.g. {LIVE=8, MOVIE=7, SERIES=1}; a type with no items is
     * absent from the map, not zero.
     */
    private fun List<PlaylistItem>.compte() = groupingBy { it.streamType }.eachCount()

    /**
     * Returns the cause of a failed result; the cast throws, failing the test, when the result
     * succeeded or failed with another exception type.
     */
    private fun echec(resultat: Result<*>) = (resultat.exceptionOrNull() as EchecPlaylistException).raison

    @Test
    fun xtreamAccountFillsRoomAndASecondImportReplacesIt() = runBlocking {
        val etapes = mutableListOf<String>()
        // importIfStale = true makes the login import the catalogue as well; the callback records
        // each progress stage name in order.
        val connexion = repository.loginXtream(base, "demo", "demo123", "p1", importIfStale = true) { etapes += it.stage.name }
        assertEquals("Active", connexion.getOrThrow().userInfo?.status)
        // The first stage must be CONNECTING and FINALIZING must appear at some point, whatever
        // the stages in between.
        assertTrue(etapes.first() == "CONNECTING" && "FINALIZING" in etapes)

        val premier = items("p1")
        // 16 rows in total; the Xtream import yields one row for the series, whereas the M3U
        // source of the third test yields one row per episode.
        assertEquals(mapOf(StreamType.LIVE to 8, StreamType.MOVIE to 7, StreamType.SERIES to 1), premier.compte())
        val chaine = premier.single { it.name == "Canal Azur" }
        assertEquals("101", chaine.id)
        // Live URL is base, "live", user, password, then the stream id with a .ts extension.
        assertEquals("${base}live/demo/demo123/101.ts", chaine.streamUrl)
        assertEquals("Généralistes", chaine.groupTitle)
        assertEquals("canalazur.fr", chaine.epgChannelId)
        // Archive flag 1 with a duration of 3, taken from the panel's channel data.
        assertEquals(1 to 3, chaine.tvArchive to chaine.tvArchiveDuration)
        val film = premier.single { it.name == "Un Été à Collioure" }
        assertEquals("${base}movie/demo/demo123/202.mkv", film.streamUrl)
        assertEquals("Comédies" to 3.0, film.groupTitle to film.rating)
        // All three types are present, so none is reported missing.
        assertEquals(emptyList<StreamType>(), repository.missingTypesForProfile("p1", true, true, true))
        // Le rafraîchissement périodique est planifié par l'import.
        val travaux = WorkManager.getInstance(ApplicationProvider.getApplicationContext()).getWorkInfosForUniqueWork("playlist-auto-refresh")
        // Exactly one work is registered under that unique name.
        assertEquals(1, travaux.get().size)

        // Nouvel import du même compte : mêmes lignes, l'état utilisateur reste.
        db.playlistDao().setFavorite(film.localId, true)
        // force = true imports even though the catalogue is fresh; the !! fails the test if no
        // refresh result is returned.
        repository.refreshXtreamIfNeeded(base, "demo", "demo123", "p1", force = true)!!.getOrThrow()
        val second = items("p1")
        // Identical local ids show that the rows are matched and updated rather than deleted and
        // re-inserted under new ids.
        assertEquals(premier.map { it.localId }.sorted(), second.map { it.localId }.sorted())
        assertTrue(second.single { it.localId == film.localId }.isFavorite)
    }

    @Test
    fun getPhpListOfAnM3uProfileFillsRoom() = runBlocking {
        val liste = "${base}get.php?username=demo&password=demo123&type=m3u_plus&output=ts"
        // Plain M3U import into profile p2, with no Xtream login before it.
        repository.loadM3U(liste, "p2").getOrThrow()
        val catalogue = items("p2")
        assertEquals(mapOf(StreamType.LIVE to 8, StreamType.MOVIE to 7, StreamType.SERIES to 1), catalogue.compte())
        assertEquals("Policiers", catalogue.single { it.name == "Brigade de Nuit" }.groupTitle)
        // Importing into p2 leaves p1 with no rows.
        assertEquals(0, db.playlistDao().countItems("p1"))
    }

    @Test
    fun extraM3uSourceIsParsedUnderItsTagAndPurgedOnceRemoved() = runBlocking {
        val liste = "${base}get.php?username=demo&password=demo123"
        // Xtream profile carrying one extra M3U source tagged "Bonus", which points at the same
        // account's get.php list.
        val profil = Profile("p3", "Salon", 1, LoginType.XTREAM, xtreamBaseUrl = base, xtreamUsername = "demo",
            xtreamPassword = "demo123", extraM3uSources = listOf(M3uSource(liste, "Bonus")))
        // The profile must be stored and active before the login, so that the import finds its
        // extra sources.
        session.addProfile(profil, setActive = true)
        repository.loginXtream(base, "demo", "demo123", "p3") {}.getOrThrow()

        // Rows from the extra source carry its tag; rows from the Xtream panel carry none.
        val bonus = items("p3").filter { it.sourceTag == "Bonus" }
        // 8 chaînes, 7 films et les 5 épisodes de la série, chacun sous son URL.
        assertEquals(mapOf(StreamType.LIVE to 8, StreamType.MOVIE to 7, StreamType.SERIES to 5), bonus.compte())
        val chaine = bonus.single { it.name == "Rivage HD" }
        // For an M3U row, the id is the stream URL itself.
        assertEquals(chaine.streamUrl, chaine.id)
        assertEquals("Généralistes" to "rivage.fr", chaine.groupTitle to chaine.epgChannelId)
        // The 16 untagged rows match the 8 + 7 + 1 of the Xtream import in the first test.
        assertEquals(16, items("p3").count { it.sourceTag == null })

        // Removing the extra sources from the profile, then refreshing, must drop the Bonus rows.
        session.updateProfile(profil.copy(extraM3uSources = null))
        repository.refreshXtreamIfNeeded(base, "demo", "demo123", "p3", force = true)!!.getOrThrow()
        // Only the 16 Xtream rows remain, so all 20 Bonus rows were purged.
        assertEquals(16, items("p3").size)
    }

    @Test
    fun searchFindsAFilmByAMisspeltTitle() = runBlocking {
        // An active profile is stored before the login, as in the previous test.
        session.addProfile(Profile("p1", "Salon", 1, LoginType.XTREAM), setActive = true)
        repository.loginXtream(base, "demo", "demo123", "p1") {}.getOrThrow()
        // La première recherche lance la construction de l'index en arrière-plan.
        moteur.rechercher("mouettes", null, emptySet())
        // Polls every 20 ms until versionIndex leaves 0, i.e. the index is built, and fails after
        // 10 s.
        withTimeout(10_000) { while (moteur.versionIndex.value == 0) delay(20) }

        // "Mouetes" lacks one letter; MOVIE restricts the results to films.
        val resultat = moteur.rechercher("Mouetes", StreamType.MOVIE, emptySet())
        // The engine reports the corrected word it searched for.
        assertEquals("mouettes", resultat.correction)
        assertEquals(listOf("Le Bal des Mouettes"), resultat.items.map { it.name })
    }

    @Test
    fun aQueryOfSymbolsAloneBeforeTheIndexListsTheTitlesThatHoldThem() = runBlocking {
        session.addProfile(Profile("p1", "Salon", 1, LoginType.XTREAM), setActive = true)
        // Inserts the row directly, skipping the import, so no index has been built when the
        // search runs.
        db.playlistDao().insertAll(listOf(PlaylistItem(name = "Tom & Jerry", streamUrl = "${base}movie/demo/demo123/1.mp4", streamType = StreamType.MOVIE, profileId = "p1")))
        // Sans index, la recherche passe par LIKE ; « & » n'y fait aucun mot.
        assertEquals(listOf("Tom & Jerry"), moteur.rechercher("&", null, emptySet()).items.map { it.name })
    }

    @Test
    fun unreachableRefusedAndExpiredAccountsGiveTheirCause() = runBlocking {
        // Port 9 on localhost; wrapping the login in a suspend lambda lets the same attempt run
        // before and after the network change.
        val injoignable = suspend { echec(repository.loginXtream("http://127.0.0.1:9/", "demo", "demo123", "p1") {}) }
        // Sans accès internet (réseau par défaut de Robolectric), puis avec.
        assertEquals(CauseEchecPlaylist.PAS_INTERNET, injoignable())
        val reseau = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Gives the active network the internet capability, so the same failure is now put down to
        // the server.
        shadowOf(reseau).setNetworkCapabilities(reseau.activeNetwork, internet)
        assertEquals(CauseEchecPlaylist.SERVEUR_MUET, injoignable())
        // Right user, wrong password.
        assertEquals(CauseEchecPlaylist.IDENTIFIANTS_REFUSES, echec(repository.loginXtream(base, "demo", "faux", "p1") {}))
        // The local server's "expire" account logs in with valid credentials but an expired
        // subscription.
        assertEquals(CauseEchecPlaylist.ABONNEMENT_EXPIRE, echec(repository.loginXtream(base, "expire", "expire123", "p1") {}))
        // get.php d'un compte expiré : la cause du panel l'emporte sur le refus (403) du téléchargement.
        assertEquals(CauseEchecPlaylist.ABONNEMENT_EXPIRE,
            echec(repository.loadM3U("${base}get.php?username=expire&password=expire123", "p1")))
        // None of the failed attempts wrote any row for p1.
        assertEquals(0, db.playlistDao().countItems("p1"))
    }
}

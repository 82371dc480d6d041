/*
 * Runs the real device, licence, account, pairing, profile and playback repositories against
 * ServeurLocal. Each Appareil stands for one device, with its own preferences namespace and
 * DataStore files. All devices share one HTTP client whose interceptor can cut the network on
 * demand, and one Job that arreter cancels. Tests build devices, drive them through fetchStatus,
 * login or pairing, then assert the repositories' state and what the server returns.
 */
package com.jalranor.powtv_mobile.data

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.jalranor.powtv_mobile.data.api.SupabaseService
import com.jalranor.powtv_mobile.data.auth.AuthRepository
import com.jalranor.powtv_mobile.data.auth.AuthRepository.ResultatLiaison
import com.jalranor.powtv_mobile.data.auth.VerificateurLiaisonCompte
import com.jalranor.powtv_mobile.data.device.DeviceRepository
import com.jalranor.powtv_mobile.data.local.AppDatabase
import com.jalranor.powtv_mobile.data.model.AuthRequest
import com.jalranor.powtv_mobile.data.model.LicenseCheckRequest
import com.jalranor.powtv_mobile.data.model.PairStartRequest
import com.jalranor.powtv_mobile.data.model.PairStatusRequest
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.ProfilDistant
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.network.ServeurDeBase
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.data.playback.SynchroLecture
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.session.UserProfileRepository
import com.jalranor.powtv_mobile.di.NetworkModule
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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

/** Appareil, licence, compte, appairage, profils « qui regarde » et synchro de lecture, sur le serveur local. */
@RunWith(RobolectricTestRunner::class)
class CompteAppareilTest {
    /**
     * Holds the DataStore files of every device created during a test.
     */
    @get:Rule
    val dossier = TemporaryFolder()
    private val serveur = ServeurLocal()
    // Coupure du réseau à la demande : chaque appel fait pendant la coupure échoue et est compté.
    private val horsLigne = AtomicBoolean(false)
    /**
     * Counts the calls refused while offline, so a test can wait until a request actually failed.
     */
    private val coupes = AtomicInteger()
    /**
     * Every Retrofit and direct call in these tests goes through this client, so one flag cuts
     * them all.
     */
    private val client = OkHttpClient.Builder().addInterceptor { chaine ->
        if (horsLigne.get()) { coupes.incrementAndGet(); throw IOException("hors ligne") }
        // Online, the request passes through unchanged.
        chaine.proceed(chaine.request())
    }.build()
    /**
     * Parent of every DataStore scope, so cancelling it stops all of a test's stores.
     */
    private val job = Job()
    private lateinit var supabase: SupabaseService

    /**
     * Publishes the local server's start result under ServeurDeBase.PROPRIETE before building the
     * service that the repositories use.
     */
    @Before
    fun demarrer() {
        System.setProperty(ServeurDeBase.PROPRIETE, serveur.start(0))
        supabase = NetworkModule.provideSupabaseService(NetworkModule.provideRetrofit(Gson(), client))
    }

    @After
    fun arreter() {
        // Cancelled first, so the stores stop writing before the server stops and the property is
        // cleared.
        job.cancel()
        serveur.stop()
        System.clearProperty(ServeurDeBase.PROPRIETE)
    }

    /** Un appareil : son propre stockage (préférences, stores, base) et ses dépôts, construits comme le composant les construit. */
    private inner class Appareil(nom: String, mac: String? = null) {
        /**
         * Prefixes every preferences name with the device name, so two Appareil in one Application
         * never share preferences. A given mac is written first as "mac_address" under "appareil".
         */
        val context: Context = object : ContextWrapper(ApplicationProvider.getApplicationContext()) {
            override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
                super.getSharedPreferences("$nom-$name", mode)
        }.also { c -> mac?.let { c.getSharedPreferences("appareil", 0).edit().putString("mac_address", it).commit() } }
        /**
         * IO scope under the shared job, used for this device's session DataStore.
         */
        private val scope = CoroutineScope(Dispatchers.IO + job)
        /**
         * One session file per device, shared by the session, profile and, later, playback
         * repositories.
         */
        val sessionStore = PreferenceDataStoreFactory.create(scope = scope) { File(dossier.root, "$nom-session.preferences_pb") }
        val device = DeviceRepository(supabase, context)
        val session = SessionRepository(sessionStore)
        /**
         * Profiles use the same store as the session, plus the device repository for server calls.
         */
        val profils = UserProfileRepository(sessionStore, supabase, device, session)
        val auth = AuthRepository(supabase, device, profils, context)

        /**
         * Fetches the device status, then signs in with the server's test account; a failed login
         * fails the test.
         */
        suspend fun connecte(): Appareil = apply {
            device.fetchStatus()
            assertTrue(auth.loginWithEmail("test@exemple.fr", "motdepasse").isSuccess)
        }
    }

    @Test
    fun aRegisteredDeviceIsHeldAtItsRefusedLicence() = runBlocking {
        val tv = Appareil("tv")
        // A fresh device is registered but held at an expired licence, so activation is required
        // and the licence is not valid.
        assertEquals("expired", tv.device.fetchStatus())
        assertTrue(tv.device.activationRequise())
        assertFalse(tv.device.licence.value!!.valid)
        val info = tv.device.deviceInfo.value!!
        assertEquals("expired", info.status)
        // The generated MAC starts with 02, the locally administered prefix.
        assertTrue(info.macAddress.startsWith("02:"))

        // Relancé : même identité, même clé, même refus.
        val relance = DeviceRepository(supabase, tv.context)
        // A new DeviceRepository on the same context reads back the stored MAC and key and gets
        // the same refusal.
        assertEquals(info.macAddress, relance.getMacAddress())
        assertEquals(info.deviceKey, relance.getDeviceKey())
        assertEquals("expired", relance.fetchStatus())
        assertTrue(relance.activationRequise())
    }

    @Test
    fun aForeignKeyOrNoServerGivesNoVerdict() = runBlocking {
        val tv = Appareil("tv")
        tv.device.fetchStatus()
        // Un autre appareil qui se dit du même MAC n'a pas la clé.
        val usurpateur = Appareil("autre", mac = tv.device.getMacAddress())
        // The same MAC without the matching key gives "auth_error", and no licence is kept.
        assertEquals("auth_error", usurpateur.device.fetchStatus())
        assertNull(usurpateur.device.licence.value)

        // With the server stopped the status is "unknown", not a refusal.
        serveur.stop()
        assertEquals("unknown", DeviceRepository(supabase, tv.context).fetchStatus())
    }

    @Test
    fun aPairingCodeLinksTheDeviceToTheAccountsProfilesAndPlaylists() = runBlocking {
        val tv = Appareil("tv")
        tv.device.fetchStatus()
        val mac = tv.device.getMacAddress()
        val cle = tv.device.getDeviceKey()!!
        // pairStart returns the code and its confirmation URL; until it is confirmed the status
        // stays "pending".
        val code = supabase.pairStart(PairStartRequest(mac, cle)).body()!!
        assertEquals("pending", supabase.pairStatus(PairStatusRequest(mac, cle, code.code)).body()!!.status)

        // Sur le site, le compte connecté valide le code affiché par la TV.
        val jeton = supabase.loginWithEmail("", AuthRequest("test@exemple.fr", "motdepasse")).body()!!.accessToken
        // Confirmation is an empty POST carrying the account's bearer token, sent through the same
        // client.
        val confirmation = Request.Builder().url(code.pairUrl!!).header("Authorization", "Bearer $jeton")
            .post("".toRequestBody()).build()
        client.newCall(confirmation).execute().use { assertEquals(200, it.code) }

        // Once linked, the status carries a session that the device opens itself.
        val statut = supabase.pairStatus(PairStatusRequest(mac, cle, code.code)).body()!!
        assertEquals("linked", statut.status)
        tv.auth.ouvrirSession(statut.session!!)
        assertEquals(ResultatLiaison.Succes, tv.auth.dernierRattachement.value)
        assertEquals("test@exemple.fr", tv.auth.currentUser.value!!.email)
        assertTrue(tv.auth.getAccessToken() != null)
        // After linking, the device sees the account's profile and its two playlists from the
        // server.
        assertEquals(listOf("Camille"), tv.profils.getProfiles().map { it.name })
        val playlists = supabase.getDevicePlaylists(LicenseCheckRequest(mac, cle)).body()!!.playlists
        assertEquals(listOf("Démo Xtream", "Liste M3U"), playlists.map { it.name })
    }

    @Test
    fun signInReportsAFullAccountAndARemovedDevice() = runBlocking {
        // Le compte a déjà un appareil : quatre de plus le remplissent.
        repeat(4) { assertEquals(ResultatLiaison.Succes, Appareil("n$it").connecte().auth.dernierRattachement.value) }
        // Four new devices are accepted; the next gets LimiteAppareils but stays signed in.
        val sixieme = Appareil("n5").connecte()
        assertEquals(ResultatLiaison.LimiteAppareils, sixieme.auth.dernierRattachement.value)
        assertTrue(sixieme.auth.currentUser.value != null)

        // Appareil retiré du compte depuis le site : le vérificateur ferme sa session.
        val retire = Appareil("retire", mac = "02:00:00:00:00:99").connecte()
        // A device signing in with this preset MAC is refused by the account owner.
        assertEquals(ResultatLiaison.RefuseParProprietaire, retire.auth.dernierRattachement.value)
        // The check removes the access token but leaves the last result as it was.
        VerificateurLiaisonCompte(retire.device, retire.auth, retire.profils).verifier()
        assertNull(retire.auth.getAccessToken())
        assertEquals(ResultatLiaison.RefuseParProprietaire, retire.auth.dernierRattachement.value)
    }

    @Test
    fun aWhoIsWatchingProfileWithAPinIsListedCheckedAndDeleted() = runBlocking {
        val tv = Appareil("tv")
        tv.device.fetchStatus()
        // saveProfile returns the stored profile with the id that the rest of the test relies on.
        val lea = tv.profils.saveProfile(ProfilDistant(name = "Léa", pin = "1234")).getOrThrow()
        val id = lea.id!!
        tv.profils.setActiveProfile(id)
        // After the sync the server still lists the profile, and checkPin accepts only its own
        // code.
        assertTrue(tv.profils.sync())
        assertEquals(listOf("Léa"), tv.profils.getProfiles().map { it.name })
        assertTrue(tv.profils.checkPin(id, "1234"))
        assertFalse(tv.profils.checkPin(id, "0000"))
        assertEquals(id, tv.profils.activeProfile.first()?.id)

        // Deleting the active profile also clears the active profile, and a later sync does not
        // bring it back.
        assertTrue(tv.profils.deleteProfile(id))
        assertTrue(tv.profils.getProfiles().isEmpty())
        assertNull(tv.profils.activeProfile.first())
        assertTrue(tv.profils.sync())
        assertTrue(tv.profils.getProfiles().isEmpty())
    }

    @Test
    fun playbackPositionsFollowTheProfileFromOneDeviceToAnother() = runBlocking {
        // Passed to demarrer, which needs an Application.
        val application = ApplicationProvider.getApplicationContext<Application>()
        // Deux appareils du même compte, sur le même compte Xtream, profil « Camille ».
        val appareils = HashMap<String, Appareil>()
        // Two devices on the same account, each with an in-memory Room database, the same Xtream
        // playlist and the same viewing profile.
        val (a, b) = listOf("a", "b").map { nom ->
            val appareil = Appareil(nom).connecte().also { appareils[nom] = it }
            val db = Room.inMemoryDatabaseBuilder(appareil.context, AppDatabase::class.java).build()
            val playlist = Profile("pl-$nom", "Démo", 1, LoginType.XTREAM, xtreamBaseUrl = "http://panneau.test",
                xtreamUsername = "demo", xtreamPassword = "demo123")
            appareil.session.addProfile(playlist, setActive = true)
            // Des id locaux différents d'un appareil à l'autre.
            if (nom == "b") db.playlistDao().insertAll(listOf(PlaylistItem(name = "Autre", streamUrl = "http://h/x", profileId = playlist.id)))
            db.playlistDao().insertAll(listOf(PlaylistItem(id = "201", name = "Film", streamUrl = "http://h/201",
                streamType = StreamType.MOVIE, profileId = playlist.id)))
            // Both devices select the same viewing profile id, under which playback entries are
            // stored and synced.
            appareil.profils.setActiveProfile("pr-1")
            // Playback gets its own DataStore file per device, under the shared job.
            val playbackStore = PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + job)) {
                File(dossier.root, "$nom-playback.preferences_pb")
            }
            val playback = PlaybackRepository(playbackStore, appareil.sessionStore, appareil.session)
            // Looks up this device's local id for provider id "201" in its own database.
            val localId = db.playlistDao().localIdsParIdFournisseur(playlist.id, StreamType.MOVIE, listOf("201")).single().localId
            // Each device yields its playback repository, its synchronisation and the film's local
            // id.
            Triple(playback, SynchroLecture(playback, supabase, appareil.device, appareil.session, db.playlistDao(), appareil.sessionStore), localId)
        }
        val (lectureA, synchroA, filmA) = a
        val (lectureB, synchroB, filmB) = b

        // A a regardé 12 min ; sa première récupération envoie ce que le serveur n'a pas.
        lectureA.upsertProgress(filmA, 754_000, 5_400_000, System.currentTimeMillis())
        // The true flag lets this first fetch push A's entry to the server.
        synchroA.recuperer("pr-1", true)

        // B démarre : sa récupération y retrouve le film sous son propre id local.
        synchroB.demarrer(application)
        // demarrer runs in the background, so the test polls every 50 ms for up to 10 s until B's
        // entries appear.
        val repris = withTimeout(10_000) {
            var e = lectureB.entrees("pr-1")
            while (e.isEmpty()) { delay(50); e = lectureB.entrees("pr-1") }
            e
        }
        // B finds the 754 000 ms position (12 min 34 s) under its own local id, not A's.
        assertEquals(listOf(filmB to 754_000L), repris.map { it.localId to it.positionMs })
        assertTrue(filmA != filmB)

        // B vide l'historique du profil : A le perd à sa récupération suivante.
        lectureB.clear()
        // A keeps fetching until B's clear reaches it, bounded by 10 s.
        withTimeout(10_000) {
            while (lectureA.entrees("pr-1").isNotEmpty()) { delay(50); synchroA.recuperer("pr-1", true) }
        }

        // B vide encore, réseau coupé : sa synchro survit à l'échec, et la séance qu'il retire
        // ensuite disparaît aussi chez A.
        lectureA.upsertProgress(filmA, 300_000, 5_400_000, System.currentTimeMillis())
        // B's clear is sent while offline; the loop waits until the interceptor refused at least
        // one call before reconnecting.
        horsLigne.set(true)
        lectureB.clear()
        withTimeout(10_000) { while (coupes.get() == 0) delay(20) }
        horsLigne.set(false)
        // After reconnecting, B adds and removes a session; A's loop ends only once it holds no
        // entry for the profile, including its own 300 000 ms one.
        lectureB.upsertProgress(filmB, 600_000, 5_400_000, System.currentTimeMillis())
        lectureB.remove(filmB)
        withTimeout(10_000) {
            while (lectureA.entrees("pr-1").isNotEmpty()) { delay(50); synchroA.recuperer("pr-1", true) }
        }

        // Un second profil, rempli sur A : B y passe peu après sa récupération de « Camille » et
        // y retrouve sa séance.
        val sacha = appareils.getValue("a").profils.saveProfile(ProfilDistant(name = "Sacha")).getOrThrow().id!!
        // The new profile is created on A and filled there under A's local film id.
        appareils.getValue("a").profils.setActiveProfile(sacha)
        lectureA.upsertProgress(filmA, 95_000, 5_400_000, System.currentTimeMillis())
        synchroA.recuperer(sacha, true)
        // B only switches its active profile; the poll depends on the synchronisation started by
        // demarrer to fetch that profile's entries.
        appareils.getValue("b").profils.setActiveProfile(sacha)
        val duSecond = withTimeout(10_000) {
            var e = lectureB.entrees(sacha)
            while (e.isEmpty()) { delay(50); e = lectureB.entrees(sacha) }
            e
        }
        // B gets A's 95 000 ms position, mapped to B's own local id.
        assertEquals(listOf(filmB to 95_000L), duSecond.map { it.localId to it.positionMs })
    }
}

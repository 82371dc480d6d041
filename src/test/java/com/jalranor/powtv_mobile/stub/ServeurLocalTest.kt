/*
 * Reads the local stub server's answers through the app's own Retrofit services, models and
 * helpers, so the stub stays in line with what the app parses. It covers Xtream login, categories,
 * streams and series episodes, and distinct causes for refused, expired and full accounts. It also
 * checks an M3U playlist whose URLs answer, and a Supabase device that registers yet still has no
 * valid licence. Each test gets a fresh server.
 */
package com.jalranor.powtv_mobile.stub

import com.google.gson.Gson
import com.jalranor.powtv_mobile.data.api.SupabaseService
import com.jalranor.powtv_mobile.data.api.XtreamApiService
import com.jalranor.powtv_mobile.data.model.DeviceRegistrationRequest
import com.jalranor.powtv_mobile.data.model.LicenseCheckRequest
import com.jalranor.powtv_mobile.data.model.ProprietaireLicence
import com.jalranor.powtv_mobile.data.model.XtreamStream
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
import com.jalranor.powtv_mobile.util.CauseEchecPlaylist
import com.jalranor.powtv_mobile.util.causeDepuisCompteXtream
import com.jalranor.powtv_mobile.util.connexionsSaturees
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Les réponses du serveur local de substitution, lues avec les services et types de l'appli. */
class ServeurLocalTest {
    private val serveur = ServeurLocal()
    private val client = OkHttpClient()
    private val gson = Gson()
    private lateinit var base: String

    @Before
    fun demarrer() {
        base = serveur.start(0)
    }

    @After
    fun arreter() = serveur.stop()

    /**
     * Retrofit rejects a base URL without a trailing slash, so every service built here depends on
     * the server's base ending in one.
     */
    private fun <T> service(type: Class<T>): T = Retrofit.Builder().baseUrl(base).client(client)
        .addConverterFactory(GsonConverterFactory.create(gson)).build().create(type)

    private fun lire(url: String): String = client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }

    @Test
    fun xtreamAccountCategoriesStreamsAndEpisodesParse() = runBlocking {
        val api = service(XtreamApiService::class.java)
        val url = base + "player_api.php"
        // The Xtream calls take the full player_api.php URL instead of a relative path.
        val compte = api.login(url, "demo", "demo123").body()!!.userInfo!!
        // A null cause means the account can be used.
        assertNull(causeDepuisCompteXtream(compte.auth, compte.status))

        val categories = api.getLiveCategories(url, "demo", "demo123").body()!!
        // Flux lus comme l'import les lit : Gson élément par élément, hors Retrofit.
        val flux = gson.fromJson(lire("$url?username=demo&password=demo123&action=get_live_streams"), Array<XtreamStream>::class.java)
        // Every stream needs a positive id, a name and an EPG channel id.
        assertTrue(flux.isNotEmpty() && flux.all { it.streamId > 0 && it.name.isNotBlank() && !it.epgChannelId.isNullOrBlank() })
        // Equal sets: every category has a stream and no stream points to an unknown category.
        assertEquals(categories.map { it.categoryId }.toSet(), flux.map { it.categoryId }.toSet())

        // The stub serves exactly one series; its streamId serves as the seriesId for the info
        // call.
        val serie = gson.fromJson(lire("$url?username=demo&password=demo123&action=get_series"), Array<XtreamStream>::class.java).single()
        val episodes = api.getSeriesInfo(url = url, username = "demo", password = "demo123", seriesId = serie.streamId.toString())
            .body()!!.episodes!!
        // Episodes are keyed by season number as text, here seasons 1 then 2.
        assertEquals(listOf("1", "2"), episodes.keys.toList())
        assertTrue(episodes.values.flatten().all { it.id > 0 && it.episodeNum != null })
    }

    @Test
    fun refusedExpiredAndFullAccountsAreToldApart() = runBlocking {
        val api = service(XtreamApiService::class.java)
        val url = base + "player_api.php"
        val refuse = api.login(url, "demo", "faux").body()!!.userInfo!!
        assertEquals(CauseEchecPlaylist.IDENTIFIANTS_REFUSES, causeDepuisCompteXtream(refuse.auth, refuse.status))
        val expire = api.login(url, "expire", "expire123").body()!!.userInfo!!
        assertEquals(CauseEchecPlaylist.ABONNEMENT_EXPIRE, causeDepuisCompteXtream(expire.auth, expire.status))
        val plein = api.login(url, "complet", "complet123").body()!!.userInfo!!
        // For this account, connexionsSaturees yields 1 to 1 from its active and maximum
        // connection counts.
        assertEquals(1 to 1, connexionsSaturees(plein.active_cons, plein.max_connections))
    }

    @Test
    fun getPhpListsTheChannelsWithPlayableUrls() {
        val m3u = lire(base + "get.php?username=demo&password=demo123&type=m3u_plus&output=ts").lines()
        assertEquals("#EXTM3U", m3u.first())
        // In M3U, the #EXTINF line with the channel's tags is followed by the line holding its
        // URL.
        val canal = m3u.indexOfFirst { it.contains("tvg-id=\"canalazur.fr\"") }
        assertTrue(m3u[canal].contains("group-title=\"Généralistes\"") && m3u[canal].endsWith(",Canal Azur"))
        // The URL is built on the server's own base as live/user/password/id.ts.
        assertEquals(base + "live/demo/demo123/101.ts", m3u[canal + 1])
        // The listed URL must answer 200, not merely be well formed.
        client.newCall(Request.Builder().url(m3u[canal + 1]).build()).execute().use { assertEquals(200, it.code) }
    }

    @Test
    fun aRegisteredDeviceIsStillRefusedItsLicence() = runBlocking {
        val supabase = service(SupabaseService::class.java)
        val appareil = supabase.registerDevice(DeviceRegistrationRequest("02:00:00:00:00:42")).body()!!.device!!
        // The licence check uses the MAC address and key returned by registration.
        val licence = supabase.checkLicense(LicenseCheckRequest(appareil.macAddress, appareil.deviceKey!!)).body()!!
        assertFalse(licence.valid)
        assertEquals(ProprietaireLicence.AUCUNE, licence.proprietaireLicence)
        // Comparing with false makes a null isTrial fail too.
        assertEquals(false, licence.isTrial)
    }
}

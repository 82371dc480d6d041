/*
 * Runs DownloadRepository against the local server under Robolectric. A successful download must
 * land in the app's external "downloads" folder, byte for byte what the server serves. A new
 * repository instance must then list it from the stored index. A refused download, whether from a
 * path the server rejects or an RTMP address, must return false, leave no file and no index entry,
 * and post the failure notification.
 */
package com.jalranor.powtv_mobile.data.download

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalranor.powtv_mobile.core.R
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val serveur = ServeurLocal()
    private lateinit var base: String

    @Before
    fun demarrer() {
        base = serveur.start(0)
    }

    @After
    fun arreter() = serveur.stop()

    @Test
    fun aFilmFromTheServerLandsInTheAppStorageAndIsListed() = runBlocking {
        val url = base + "movie/demo/demo123/201.mp4"
        // download suspends until the transfer ends and reports success as a Boolean.
        assertTrue(DownloadRepository(app).download("201", "Le Bal des Mouettes", url))

        // Une nouvelle instance (nouveau lancement) relit l'index.
        val telechargement = DownloadRepository(app).getDownloads().first().single()
        // single() also checks that the index holds exactly one entry.
        assertEquals("201", telechargement.videoId)
        assertTrue(telechargement.isComplete)
        val fichier = File(telechargement.filePath)
        // The file must sit directly in the app's external "downloads" folder.
        assertEquals(app.getExternalFilesDir("downloads"), fichier.parentFile)
        // The same URL is fetched directly, so the comparison needs no hard-coded content.
        val servi = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(servi, fichier.readBytes())
    }

    @Test
    fun aRefusedDownloadLeavesNoFileNorEntryAndNotifiesTheFailure() = runBlocking {
        val depot = DownloadRepository(app)
        // The server refuses this path, so download must report false.
        assertFalse(depot.download("999", "Inconnu", base + "movie/demo/demo123/999.mp4"))

        assertTrue(depot.getDownloads().first().isEmpty())
        // The folder is empty, so any partial file was removed as well.
        assertTrue(app.getExternalFilesDir("downloads")!!.listFiles()!!.isEmpty())
        // single() requires exactly one notification: the failure one.
        val echec = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.download_failed), echec.extras.getString(Notification.EXTRA_TITLE))

        // Une adresse RTMP, que le client HTTP refuse avant toute requête.
        assertFalse(depot.download("998", "Direct", "rtmp://" + base.substringAfter("://") + "live/998"))
        // The RTMP failure must not add an index entry either.
        assertTrue(depot.getDownloads().first().isEmpty())
    }
}

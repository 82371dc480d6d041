/*
 * Checks the subtitle and update clients against a ServeurLocal whose URL is placed in the
 * ServeurDeBase.PROPRIETE system property for the length of each test. Repositories are built from
 * NetworkModule with a fresh Retrofit per access. The subtitle test covers searching, refusing
 * downloads without a login, downloading an SRT after one, and rejecting a wrong password. The
 * update test fakes a Fire TV package installed at version 3, reads the update offered by the
 * server, and downloads it over HTTPS but not over HTTP.
 */
package com.jalranor.powtv_mobile.data

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageInfo
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.jalranor.powtv_mobile.data.network.ServeurDeBase
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.data.subtitle.SubtitleRepository
import com.jalranor.powtv_mobile.data.update.UpdateDownloader
import com.jalranor.powtv_mobile.data.update.UpdateRepository
import com.jalranor.powtv_mobile.di.NetworkModule
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sous-titres et mise à jour contre le serveur local de substitution. */
@RunWith(RobolectricTestRunner::class)
class SousTitresEtMiseAJourTest {
    /**
     * Started in demarrer with its URL published through the system property, and stopped in
     * arreter.
     */
    private val serveur = ServeurLocal()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Getter, so each access builds a new Retrofit through NetworkModule.
     */
    private val retrofit get() = NetworkModule.provideRetrofit(Gson(), OkHttpClient())

    @Before
    fun demarrer() {
        // Must run before any repository is built, so that code reading ServeurDeBase.PROPRIETE
        // reaches the local server.
        System.setProperty(ServeurDeBase.PROPRIETE, serveur.start(0))
    }

    @After
    fun arreter() {
        serveur.stop()
        // Clears the property so later tests do not inherit this server's URL.
        System.clearProperty(ServeurDeBase.PROPRIETE)
    }

    /**
     * Stores in the app's filesDir, created without an explicit scope.
     */
    private fun store(nom: String) = PreferenceDataStoreFactory.create { File(context.filesDir, "$nom.preferences_pb") }

    @Test
    fun subtitleSearchGivesTheAskedLanguageAndItsDownloadIsAnSrt() = runBlocking {
        val repo = SubtitleRepository(
            NetworkModule.provideOpenSubtitlesApiService(retrofit), context, OkHttpClient(),
            SettingsRepository(store("settings"), store("session")),
        )
        // Searches by title with no second criterion, asking only for English.
        val options = repo.search("Le Bal des Mouettes", null, "en")
        assertEquals(listOf("en"), options.map { it.language })
        // Sans compte connecté, pas de téléchargement.
        assertNull(repo.download(options.single()))

        assertTrue(repo.login("lecteur", "soustitres").isSuccess)
        val srt = repo.download(options.single())!!.readText()
        // Checks the SRT shape: first cue number, then a start time of one second.
        assertTrue(srt.startsWith("1\n00:00:01,000 --> ") && "harbour" in srt)
        // Wrong password is reported as a failure.
        assertTrue(repo.login("lecteur", "faux").isFailure)
    }

    @Test
    fun updateCheckNamesTheServerUpdateWhichPassesTheChecksWhileHttpIsRefused() = runBlocking {
        // Le contrôle ne se fait que pour une installation Fire TV : un contexte de ce nom.
        val fireTv = object : ContextWrapper(context) {
            // Appends ".firetv" to the real package name, so the update check takes the Fire TV
            // path.
            override fun getPackageName() = context.packageName + ".firetv"
        }
        // Registers that package at versionCode 3, so version lookups for it find it installed.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = fireTv.packageName; versionCode = 3 })
        // The !! fails the test if the check returns nothing.
        val reponse = UpdateRepository(NetworkModule.provideSupabaseService(retrofit), fireTv).checkForUpdate()!!
        assertTrue(reponse.updateAvailable)

        val telechargeur = UpdateDownloader(context)
        assertNotNull(telechargeur.telecharger(reponse.downloadUrl!!))
        // Same download switched to plain HTTP must give null.
        assertNull(telechargeur.telecharger(reponse.downloadUrl!!.replace("https:", "http:")))
    }
}

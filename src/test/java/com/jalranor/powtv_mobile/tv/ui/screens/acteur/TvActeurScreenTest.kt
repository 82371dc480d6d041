/*
 * Builds the actor page by hand on real repositories: an in-memory Room database, DataStore files
 * in a temporary folder and Retrofit clients aimed at a local stub server whose address is
 * published through a system property. The profile is added and an Xtream login imports the
 * catalogue before ActeurViewModel is built for person 9001, so its filmography can be matched
 * against imported titles. The test then waits for the title search to finish and checks that only
 * catalogue titles are listed, and that clicking one reports its local id and its type.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.acteur

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.lifecycle.SavedStateHandle
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.jalranor.powtv_mobile.data.local.AppDatabase
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.network.ServeurDeBase
import com.jalranor.powtv_mobile.data.repository.PlaylistMatcher
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistSyncManager
import com.jalranor.powtv_mobile.data.repository.TmdbRepository
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.di.NetworkModule
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
import com.jalranor.powtv_mobile.tv.ui.theme.TvTheme
import com.jalranor.powtv_mobile.ui.viewmodel.ActeurViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Fiche acteur : la filmographie TMDB de la personne, réduite aux titres du catalogue importé. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-rFR-w960dp-h540dp-land-television")
class TvActeurScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val dossier = TemporaryFolder()
    private val serveur = ServeurLocal()
    /**
     * Parent of the DataStore scope, so cancelling it in fermer stops their coroutines.
     */
    private val job = Job()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * In memory: nothing survives the test; closed in fermer.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()

    @After
    fun fermer() {
        db.close()
        job.cancel()
        serveur.stop()
        // Cleared so later tests in the same JVM do not read a stale server address.
        System.clearProperty(ServeurDeBase.PROPRIETE)
    }

    @Test
    fun actorPageShowsThePersonsTitlesThatAreInTheCatalogue() {
        // Port 0 lets the system pick a free port; the returned base address is used by both the
        // profile and the login.
        val base = serveur.start(0)
        System.setProperty(ServeurDeBase.PROPRIETE, base)
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val scope = CoroutineScope(Dispatchers.IO + job)
        // Each store gets its own file; the session store is created once and shared, since
        // DataStore allows only one active instance per file.
        fun store(nom: String) = PreferenceDataStoreFactory.create(scope = scope) { File(dossier.root, "$nom.preferences_pb") }
        val sessionStore = store("session")
        // One client is passed in both client slots of the sync manager and the repository.
        val client = OkHttpClient()
        val gson = Gson()
        val retrofit = NetworkModule.provideRetrofit(gson, client)
        val session = SessionRepository(sessionStore)
        val settings = SettingsRepository(store("settings"), sessionStore)
        val api = NetworkModule.provideXtreamApiService(retrofit)
        val sync = PlaylistSyncManager(api, client, client, db, db.playlistDao(), gson, settings, session, context)
        val catalogue = PlaylistRepository(api, client, client, db.playlistDao(), db, gson, settings, session, sync,
            PlaylistMatcher(), store("playback"), sessionStore, context)
        val tmdb = TmdbRepository(NetworkModule.provideTmdbApiService(retrofit), store("tmdb"), context)
        runBlocking {
            session.addProfile(Profile("p1", "Salon", 0,
                LoginType.XTREAM, xtreamBaseUrl = base,
                xtreamUsername = "demo", xtreamPassword = "demo123"), setActive = true)
            // getOrThrow makes a failed login fail the test here rather than at the later
            // assertions.
            catalogue.loginXtream(base, "demo", "demo123", "p1") {}.getOrThrow()
        }
        // The SavedStateHandle carries the person id and name as navigation arguments would.
        val model = ActeurViewModel(SavedStateHandle(mapOf("personId" to "9001", "nom" to "Léa Morvan")),
            tmdb, catalogue, session, settings)
        var ouvert: Pair<Int, StreamType>? = null
        rule.setContent { TvTheme { TvActeurScreen(onItemClick = { id, type -> ouvert = id to type }, model = model) } }
        val fin = System.currentTimeMillis() + 20_000
        // Loads run off the main thread and post results to it, so the main looper is idled in a
        // loop until the title search ends or 20 s pass; on timeout the assertions below fail.
        while (model.etat.value.rechercheTitres && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        rule.onNodeWithText("Brest, France").assertExists()
        // Le film et la série du catalogue ; « La Maison des Embruns » n'y est pas.
        rule.onNodeWithText("Le Bal des Mouettes").assertExists()
        rule.onNodeWithText("Les Gardiens du Phare").assertExists()
        rule.onNodeWithText("La Maison des Embruns").assertDoesNotExist()
        // Read from the database so the click can be checked against the stored local id.
        val film = runBlocking { db.playlistDao().getItemsByCategory(StreamType.MOVIE, "p1", "Comédies") }
            .single { it.name == "Le Bal des Mouettes" }
        // The card is found by its content description, which carries the title.
        rule.onNodeWithContentDescription("Le Bal des Mouettes").performClick()
        // Checked in runOnIdle, after the click callback has run.
        rule.runOnIdle { assertEquals(film.localId to StreamType.MOVIE, ouvert) }
    }
}

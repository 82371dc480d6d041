/*
 * Checks the screensaver in two ways. The first test seeds an in-memory Room catalogue and a
 * DataStore-backed session, loads the screensaver ViewModel, then drives VeilleAnimatedContent
 * with a paused Compose clock to see one backdrop's caption replaced by the next. The second test
 * asks the package manager for dream services and checks that the screensaver service is declared
 * with the bind-dream permission. The local server only supplies the base URL for stream and image
 * links.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.veille

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.service.dreams.DreamService
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.jalranor.powtv_mobile.data.local.AppDatabase
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.data.veille.EcranVeilleRepository
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
import com.jalranor.powtv_mobile.tv.VeilleAnimatedContent
import com.jalranor.powtv_mobile.tv.ui.theme.TvTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Économiseur d'écran : les fonds du catalogue du profil, en diaporama légendé. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-rFR-w960dp-h540dp-land-television")
class EcranVeilleTest {
    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val dossier = TemporaryFolder()
    /**
     * Started inside the test on a free port (0) and stopped in fermer.
     */
    private val serveur = ServeurLocal()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * In-memory database for the test, closed in fermer.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()

    @After
    fun fermer() {
        db.close()
        serveur.stop()
    }

    @Test
    fun screensaverShowsTheCataloguesImagesOneAfterTheOther() {
        val base = serveur.start(0)
        // Each store gets its own file in the temporary folder, so the session and settings
        // preferences stay apart.
        fun store(nom: String) = PreferenceDataStoreFactory.create { File(dossier.root, "$nom.preferences_pb") }
        val sessionStore = store("session")
        val session = SessionRepository(sessionStore)
        fun film(nom: String, fond: String?) = PlaylistItem(name = nom, streamUrl = "${base}movie/demo/demo123/$nom.mp4",
            backdropUrl = fond, streamType = StreamType.MOVIE, profileId = "p1", groupTitle = "Comédies", releaseDate = "2019-06-12")
        runBlocking {
            // Makes p1 active. Every seeded film carries profileId p1.
            session.addProfile(Profile("p1", "Salon", 0, LoginType.XTREAM), setActive = true)
            db.playlistDao().insertAll(listOf(
                film("Le Bal des Mouettes", "${base}t/p/w1280/fond-5001.png"),
                film("FR - Vent du Large [HD]", "${base}t/p/w1280/fond-5003.png"),
                // Sans fond, un titre n'a pas sa place dans le diaporama.
                film("Brigade de Nuit", null),
            ))
        }
        val vm = EcranVeilleViewModel(EcranVeilleRepository(db.playlistDao(), session, SettingsRepository(store("settings"), sessionStore)))
        vm.charger()
        val fin = System.currentTimeMillis() + 20_000
        // Idles the main looper every 10 ms until images appear or 20 s pass. If none appear, the
        // set comparison below fails.
        while (vm.images.value.isEmpty() && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val titres = vm.images.value.map { it.titre }
        // Only the two films with a backdrop are expected. The second title is expected without
        // its prefix and bracket tag: "FR - Vent du Large [HD]" becomes "Vent du Large".
        assertEquals(setOf("Le Bal des Mouettes", "Vent du Large"), titres.toSet())

        // With auto-advance off, only advanceTimeBy moves the animations, so the test sets the
        // slide timing.
        rule.mainClock.autoAdvance = false
        rule.setContent {
            TvTheme { AnimatedVisibility(visible = true) { VeilleAnimatedContent(vm.images.collectAsState()) } }
        }
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithText(titres[0]).assertExists()
        // Expected caption for the first film: the MOVIE type shown as FILM and the year 2019
        // taken from releaseDate 2019-06-12.
        rule.onNodeWithText("FILM  ·  2019").assertExists()
        // Treize secondes par image, puis le fondu vers la suivante.
        rule.mainClock.advanceTimeBy(14_000)
        // After 3 s and then 14 s, 17 s in all, the second image is expected on screen and the
        // first gone. That is past the thirteen seconds plus the crossfade.
        rule.onNodeWithText(titres[1]).assertExists()
        rule.onNodeWithText(titres[0]).assertDoesNotExist()
    }

    @Test
    fun systemFindsTheScreensaverAsADreamOnlyItMayBind() {
        val reves = context.packageManager.queryIntentServices(Intent(DreamService.SERVICE_INTERFACE), 0)
        // Exactly one dream service must resolve to EcranVeilleService. Its required permission
        // limits binding to holders of BIND_DREAM_SERVICE.
        val reve = reves.single { it.serviceInfo.name == EcranVeilleService::class.java.name }.serviceInfo
        assertEquals(Manifest.permission.BIND_DREAM_SERVICE, reve.permission)
    }
}

package com.jalranor.powtv_mobile.tv

import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.tv.TvContract
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.jalranor.powtv_mobile.data.attendre
import com.jalranor.powtv_mobile.data.externe.DemandesExternes
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.languePreferee
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.network.ServeurDeBase
import com.jalranor.powtv_mobile.data.playback.PlaybackProgress
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
import com.jalranor.powtv_mobile.stub.tvprovider.FournisseurWatchNext
import com.jalranor.powtv_mobile.tv.ui.navigation.TvAppNavigation
import com.jalranor.powtv_mobile.tv.ui.theme.TvTheme
import com.jalranor.powtv_mobile.ui.navigation.Screen
import com.jalranor.powtv_mobile.ui.viewmodel.ContinueWatchingUi
import com.jalranor.powtv_mobile.ui.viewmodel.HomeViewModel
import java.io.File
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Robolectric, plus la part de l'hôte qu'il saute par défaut : les fournisseurs du manifeste
 * (androidx.startup, qui initialise WorkManager) démarrent avant Application.onCreate, comme sur
 * l'appareil.
 */
class HoteAndroid(classe: Class<*>) : RobolectricTestRunner(classe) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environnement = (sandbox as AndroidSandbox).testEnvironment
        environnement.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environnement, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/**
 * L'appli entière sous Robolectric, qui tient lieu de l'appareil Android : TvApplication et son
 * composant, MainActivity, le serveur local et le remplaçant du fournisseur Watch Next.
 * [demarrer] est aussi la commande de démarrage du README : il imprime les textes de l'écran,
 * enregistre une capture dans app/target/ecran.png et presse les touches de -Dtouches
 * (par exemple -Dtouches=DPAD_DOWN,DPAD_CENTER).
 */
@RunWith(HoteAndroid::class)
@Config(application = TvApplication::class, qualifiers = "fr-rFR-w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DemarrageAppliTest {
    companion object {
        private val serveur = ServeurLocal()

        @BeforeClass @JvmStatic
        fun serveur() = System.setProperty(ServeurDeBase.PROPRIETE, serveur.start(0)).let { }

        @AfterClass @JvmStatic
        fun arreter() = serveur.stop()
    }

    @get:Rule
    val regle = createAndroidComposeRule<MainActivity>()
    private lateinit var fournisseur: FournisseurWatchNext

    @Before
    fun hote() {
        fournisseur = Robolectric.buildContentProvider(FournisseurWatchNext::class.java)
            .create(ProviderInfo().apply { authority = TvContract.AUTHORITY }).get()
    }

    /**
     * Avance l'horloge du fil principal (délais des ViewModels, réponses du réseau déjà
     * arrivées) et celle de la composition (effets, animations) du même temps.
     */
    private fun patienter(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        regle.mainClock.advanceTimeBy(ms)
    }

    private fun textes(): List<String> =
        regle.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

    private fun montrer(titre: String) {
        println("=== $titre ===")
        textes().forEach(::println)
        val vue = regle.activity.window.decorView
        val image = Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888)
        vue.draw(Canvas(image))
        File("target/ecran.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("capture : ${File("target/ecran.png").absolutePath}")
    }

    @Test
    fun demarrer() {
        val activite = regle.activity
        val refus = activite.getString(R.string.device_not_activated)
        // Le splash, ses délais et les réponses du serveur local.
        runCatching { attendre(60_000) { patienter(100); refus in textes() } }
        patienter(2_000) // la transition vers l'écran atteint
        montrer("écran")
        val touches = System.getProperty("touches").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty)
        // La licence refusée par le serveur arrête le lancement sur l'écran qui le dit.
        if (touches.isEmpty()) assertTrue(listOf(refus, activite.getString(R.string.check_status)).all { it in textes() })
        for (nom in touches) {
            val code = KeyEvent.keyCodeFromString("KEYCODE_$nom")
            activite.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            activite.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            repeat(20) { patienter(100); Thread.sleep(50) }
            montrer("après $nom")
        }
    }

    /** En anglais (values-en), le splash s'arrête sur le même écran de licence expirée, en anglais. */
    @Test
    @Config(qualifiers = "en-w960dp-h540dp-land-television")
    fun inEnglishTheSplashEndsOnTheExpiredLicenceScreenInEnglish() {
        val anglais = listOf("Device not activated", "Device ID", "Device key", "License status",
            "Manage your status from the website", "Check status")
        attendre(60_000) { patienter(100); anglais.all { it in textes() } }
    }

    /** L'écran de langue, mené à la télécommande : le choix passe à Android, et les lecteurs de l'appli le suivent. */
    @Test
    fun theLanguageChosenOnItsScreenReachesAndroid() {
        lateinit var nav: NavHostController
        regle.activity.setContent { TvTheme { nav = rememberNavController(); TvAppNavigation(nav) } }
        fun choisir(vararg codes: Int) {
            regle.runOnIdle { nav.navigate(Screen.LanguageSelect.route) }
            attendre { patienter(100); regle.onAllNodes(isFocused() and hasAnyDescendant(hasText("Français"))).fetchSemanticsNodes().isNotEmpty() }
            for (code in codes) {
                for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) regle.activity.dispatchKeyEvent(KeyEvent(action, code))
                patienter(100)
            }
        }
        // Sans avancer les horloges : la transition ne finit pas avant les écritures du choix, comme sur l'appareil.
        choisir(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        attendre { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "en" }
        assertEquals("EN", languePreferee())
        choisir(KeyEvent.KEYCODE_DPAD_CENTER)
        attendre { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "fr" }
        assertEquals("FR", languePreferee())
    }

    @Test
    fun theScreensaverComesAfterThreeMinutesWithoutAKeyAndAKeyHidesIt() {
        val activite = regle.activity
        patienter(MainActivity.DELAI_VEILLE_MS - 20_000)
        assertFalse(activite.veilleVisible)
        patienter(30_000)
        assertTrue(activite.veilleVisible)
        activite.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        activite.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        assertFalse(activite.veilleVisible)
    }

    @Test
    fun watchNextFollowsTheContinueWatchingRowAndItsCardReopensTheTitle() {
        // L'accueil tel que le composant le construit, avec l'ensemble des cibles de reprises.
        val accueil = ViewModelProvider(regle.activity)[HomeViewModel::class.java]
        val film = ContinueWatchingUi(
            PlaylistItem(localId = 7, name = "Horizon", streamUrl = "f", streamType = StreamType.MOVIE, backdropUrl = "http://img/f.jpg"),
            PlaybackProgress(7, 60_000, 120_000, 1_000),
        )
        val serie = ContinueWatchingUi(
            PlaylistItem(localId = 8, name = "Les Phares", streamUrl = "s", streamType = StreamType.SERIES),
            PlaybackProgress(8, 1_000, 2_000, 1_000, seriesId = "3", episodeId = 80), saison = 2, episode = 5,
        )
        val direct = film.copy(item = film.item.copy(localId = 9, streamType = StreamType.LIVE))
        fun cartes() = fournisseur.query(TvContract.WatchNextPrograms.CONTENT_URI, null, null, null, null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("internal_provider_id")) to c.getString(c.getColumnIndexOrThrow("intent_uri")) else null }.toMap()
        }

        repeat(30) { patienter(100) } // ses propres reprises (aucune sans profil) d'abord publiées
        accueil.completerNumerosEpisodes(listOf(film, serie, direct))
        attendre { patienter(50); cartes().keys == setOf("7", "8") }
        // La carte du film ouvre l'appli sur ce titre.
        Robolectric.buildActivity(MainActivity::class.java, Intent.parseUri(cartes().getValue("7"), Intent.URI_INTENT_SCHEME)).create()
        assertEquals(DemandesExternes.Reprise(7, "MOVIE"), DemandesExternes.reprise.value)

        accueil.completerNumerosEpisodes(listOf(serie))
        attendre { patienter(50); cartes().keys == setOf("8") }
    }
}

package com.jalranor.powtv_mobile.tv

import android.content.pm.ProviderInfo
import android.media.AudioTrack
import android.media.tv.TvContract
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.jalranor.powtv_mobile.data.attendre
import com.jalranor.powtv_mobile.data.network.ServeurDeBase
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
import com.jalranor.powtv_mobile.stub.tvprovider.FournisseurWatchNext
import com.jalranor.powtv_mobile.tv.ui.navigation.TvAppNavigation
import com.jalranor.powtv_mobile.tv.ui.screens.main.TvTab
import com.jalranor.powtv_mobile.tv.ui.theme.TvTheme
import com.jalranor.powtv_mobile.ui.navigation.Screen
import com.jalranor.powtv_mobile.ui.viewmodel.GlobalPlayerViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.LoginState
import com.jalranor.powtv_mobile.ui.viewmodel.LoginViewModel
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Sortie audio de l'appareil : celle de Robolectric compte chaque octet écrit comme déjà joué, et
 * la lecture filait alors des dizaines de fois plus vite que l'horloge. Ici la tête de lecture
 * avance au rythme de l'horloge du fil principal, sans dépasser ce qui a été écrit.
 */
@Implements(AudioTrack::class)
class SortieAudioTempsReel : ShadowAudioTrack() {
    @RealObject private lateinit var piste: AudioTrack
    private var jouees = 0.0
    private var releve = 0L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val maintenant = SystemClock.uptimeMillis()
        if (piste.playState == AudioTrack.PLAYSTATE_PLAYING) jouees += (maintenant - releve) * piste.sampleRate / 1000.0
        releve = maintenant
        jouees = minOf(jouees, super.getPlaybackHeadPosition().toDouble())
        return jouees.toInt()
    }

    @Implementation
    override fun play() {
        super.play()
        releve = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun flush() {
        super.flush()
        jouees = 0.0
    }
}

/** Un film lu par le graphe de l'appli, repris depuis l'accueil et Watch Next, avec ses sous-titres en ligne. */
@RunWith(HoteAndroid::class)
@Config(application = TvApplication::class, qualifiers = "fr-rFR-w960dp-h540dp-land-television", shadows = [SortieAudioTempsReel::class])
class LectureEtRepriseTest {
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
    private lateinit var nav: NavHostController

    @Before
    fun hote() {
        fournisseur = Robolectric.buildContentProvider(FournisseurWatchNext::class.java)
            .create(ProviderInfo().apply { authority = TvContract.AUTHORITY }).get()
    }

    private fun patienter(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        regle.mainClock.advanceTimeBy(ms)
    }

    private fun texte(id: Int, vararg args: Any) = regle.activity.getString(id, *args)

    private fun textes(): List<String> =
        regle.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

    private fun attendreTexte(t: String) = attendre(30_000) { patienter(100); t in textes() }

    private fun cliquer(t: String) = regle.onAllNodesWithText(t, useUnmergedTree = true)[0].performClick()

    private fun onglet(tab: TvTab) = regle.onAllNodesWithContentDescription(texte(tab.titleRes))[0].performClick()

    private fun lecteur() = ViewModelProvider(nav.currentBackStackEntry!!)[GlobalPlayerViewModel::class.java]

    private fun position() = lecteur().player.value?.currentPosition ?: -1

    /**
     * Sous Robolectric, la fenêtre d'une boîte de dialogue n'est jamais dessinée : les champs de
     * saisie y redemandent une mesure après chaque mise en page et Compose n'y devient jamais
     * inactif. La boîte est donc menée au clavier, par sa fenêtre, sans attente d'inactivité.
     */
    private fun touches(vararg codes: Int) {
        val racines = regle.javaClass.getDeclaredField("environment").apply { isAccessible = true }.get(regle).let { env ->
            val registre = env.javaClass.superclass.getDeclaredField("composeRootRegistry").apply { isAccessible = true }.get(env)
            registre.javaClass.getMethod("getRegisteredComposeRoots").invoke(registre) as Set<*>
        }
        val boite = (racines.last() as ViewRootForTest).view.rootView
        for (code in codes) {
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) boite.dispatchKeyEvent(KeyEvent(action, code))
            patienter(50)
        }
    }

    /** Une touche de la télécommande, reçue par l'activité comme sur l'appareil. */
    private fun telecommande(code: Int) {
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) regle.activity.dispatchKeyEvent(KeyEvent(action, code))
        patienter(100)
    }

    private fun lettres(mot: String) = mot.map { KeyEvent.keyCodeFromString("KEYCODE_" + it.uppercaseChar()) }.toIntArray()

    @Test
    fun aFilmPlayedAMinuteResumesFromHomeAndWatchNextAndLoadsAnOnlineSubtitle() {
        val connexion = ViewModelProvider(regle.activity)[LoginViewModel::class.java]
        connexion.loginXtream(System.getProperty(ServeurDeBase.PROPRIETE).trimEnd('/'), "demo", "demo123", "Démo", 1)
        attendre(60_000) { patienter(100); connexion.loginState.value == LoginState.Success }
        // L'essai commence derrière la licence : le graphe de l'appli, posé sur l'écran principal.
        regle.activity.setContent { TvTheme { nav = rememberNavController(); TvAppNavigation(nav) } }
        regle.runOnIdle { nav.navigate(Screen.Main.route) { popUpTo(Screen.Splash.route) { inclusive = true } } }
        repeat(260) { patienter(100) }

        // Réglages › Connexions › OpenSubtitles : la boîte de connexion, saisie et validée.
        onglet(TvTab.Settings)
        attendreTexte(texte(R.string.settings_connections))
        cliquer(texte(R.string.settings_connections))
        attendreTexte(texte(R.string.opensubtitles))
        cliquer(texte(R.string.opensubtitles))
        repeat(5) { patienter(100) }
        touches(*lettres("lecteur"), KeyEvent.KEYCODE_TAB, *lettres("soustitres"), KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_ENTER)
        attendreTexte(texte(R.string.connected_as, "lecteur"))

        // Le film, lu une minute, mis en pause à la télécommande, contrôles affichés (sa position ne bouge plus), puis Retour.
        onglet(TvTab.Movies)
        attendreTexte("LE BAL DES MOUETTES")
        cliquer("LE BAL DES MOUETTES")
        attendreTexte(texte(R.string.play))
        cliquer(texte(R.string.play))
        attendre(120_000) { patienter(100); position() >= 60_000 }
        telecommande(KeyEvent.KEYCODE_DPAD_UP)
        attendreTexte(texte(R.string.subtitles))
        telecommande(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        attendre(10_000) { patienter(100); lecteur().player.value?.isPlaying == false }
        val vue = position()
        // Retour masque les contrôles, puis quitte le lecteur.
        attendre(10_000) { telecommande(KeyEvent.KEYCODE_BACK); patienter(500); nav.currentDestination?.route == Screen.Main.route }

        // L'accueil le propose à la reprise, avec le temps restant, et Watch Next tient sa carte.
        onglet(TvTab.Home)
        attendreTexte(texte(R.string.cw_restant_h, 1, 33))
        val carte = fournisseur.query(TvContract.WatchNextPrograms.CONTENT_URI, null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("title")) to c.getLong(c.getColumnIndexOrThrow("last_playback_position_millis")) else null }.toList()
        }.single()
        assertEquals("Le Bal des Mouettes", carte.first)
        assertTrue("carte ${carte.second}, vue $vue", carte.second in vue - 1_000..vue + 1_000)

        // Rouvert depuis sa carte, il reprend à sa position.
        regle.onAllNodes(hasClickAction() and hasAnyDescendant(hasText(texte(R.string.cw_restant_h, 1, 33))), useUnmergedTree = true)[0].performSemanticsAction(SemanticsActions.OnClick)
        attendre(30_000) { patienter(100); nav.currentDestination?.route == Screen.Player.route && position() > 0 }
        assertTrue("reprise ${position()}, vue $vue", position() in vue - 1_000..vue + 5_000)

        // Sous-titres : la recherche en ligne liste ceux du film, le choix les charge dans le lecteur.
        cliquer(texte(R.string.subtitles))
        attendreTexte("FR · Le.Bal.des.Mouettes.2019.1080p")
        cliquer("FR · Le.Bal.des.Mouettes.2019.1080p")
        attendre(30_000) { patienter(100); lecteur().subtitleTracks.value.any { it.selected && it.enLigne == null } }
    }
}

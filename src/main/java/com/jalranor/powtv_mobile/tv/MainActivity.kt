/*
 * Hosts the TV Compose interface and shows a screensaver overlay after a period with no input.
 * Every key or touch event updates dernierToucherMs. While the veille view model's actif flag is
 * true, MainActivityContent checks every 10 s and, once DELAI_VEILLE_MS has passed with nothing
 * keeping the screen on, calls charger() and sets veilleVisible. While the overlay is shown, input
 * is swallowed and the release event hides it. Startup requests notification permission and checks
 * for updates, and each resume checks the licence and syncs playlists at most once per five
 * minutes.
 */
package com.jalranor.powtv_mobile.tv

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults
import com.jalranor.powtv_mobile.data.device.DeviceRepository
import com.jalranor.powtv_mobile.data.externe.DemandesExternes
import com.jalranor.powtv_mobile.data.model.CheckUpdateResponse
import com.jalranor.powtv_mobile.tv.ui.components.TvUpdateDialog
import com.jalranor.powtv_mobile.tv.ui.navigation.TvAppNavigation
import com.jalranor.powtv_mobile.tv.ui.screens.veille.EcranVeilleViewModel
import com.jalranor.powtv_mobile.tv.ui.theme.TvTheme
import com.jalranor.powtv_mobile.ui.viewmodel.UpdateViewModel
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var deviceRepository: DeviceRepository
    /**
     * Zero means no sync has run yet in this instance. It uses elapsedRealtime, so wall-clock
     * changes do not affect the throttle.
     */
    private var lastPlaylistSyncMs = 0L

    private val updateViewModel: UpdateViewModel by viewModels()
    val veilleViewModel: EcranVeilleViewModel by viewModels()
    /**
     * Compose snapshot state, so writes from the dispatch methods or onStop recompose the
     * AnimatedVisibility in MainActivityContent.
     */
    var veilleVisible by mutableStateOf(false)
    /**
     * Set at construction, so the idle countdown starts when the activity is created even before
     * any input.
     */
    var dernierToucherMs = SystemClock.elapsedRealtime()

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        dernierToucherMs = SystemClock.elapsedRealtime()
        if (veilleVisible) {
            // Only ACTION_UP hides the overlay, and the DOWN was already consumed, so the waking
            // gesture never reaches the UI underneath.
            if (ev.actionMasked == android.view.MotionEvent.ACTION_UP) veilleVisible = false
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    /** Vrai si la fenêtre ou l'une de ses vues garde l'écran allumé (signe d'une lecture en cours). */
    internal fun lectureEnCours(): Boolean {
        /** Cherche récursivement dans la hiérarchie des vues une vue qui garde l'écran allumé. */
        fun cherche(vue: View): Boolean {
            if (vue.keepScreenOn) return true
            if (vue is ViewGroup) {
                for (i in 0 until vue.childCount) {
                    if (cherche(vue.getChildAt(i))) return true
                }
            }
            return false
        }

        // Infix and binds tighter than !=, so this tests the masked flag bit.
        val flagEcran = window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        // The window flag is checked first. Otherwise a depth-first walk from decorView stops at
        // the first view with keepScreenOn.
        return flagEcran || cherche(window.decorView)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        dernierToucherMs = SystemClock.elapsedRealtime()
        if (veilleVisible) {
            // Hiding on ACTION_UP after swallowing ACTION_DOWN keeps the waking key press from
            // also triggering navigation.
            if (event.action == KeyEvent.ACTION_UP) veilleVisible = false
            return true // tout avale sur l'écran de veille (pas de navigation pendant la veille)
        }
        // These two exception types are logged and the event reported as consumed, so they do not
        // propagate out of the activity.
        return try {
            super.dispatchKeyEvent(event)
        } catch (e: IllegalStateException) {
            Log.w("TvKeyDispatch", "IllegalState pendant dispatchKeyEvent — consommé : ${e.message}")
            true
        } catch (e: IllegalArgumentException) {
            Log.w("TvKeyDispatch", "IllegalArgument pendant dispatchKeyEvent — consommé : ${e.message}")
            true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestNotificationPermissionIfNeeded()
        // Only on a fresh creation, so a recreated activity does not read the same intent twice.
        // Later intents arrive through onNewIntent.
        if (savedInstanceState == null) DemandesExternes.lire(intent)
        updateViewModel.checkForUpdate()

        setContent {
            val updateInfo by updateViewModel.updateInfo.collectAsState()
            val isDownloading by updateViewModel.isDownloading.collectAsState()

            TvTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    shape = RectangleShape,
                    colors = SurfaceDefaults.colors(containerColor = Color.Transparent),
                ) {
                    MainActivityContent(
                        activity = this@MainActivity,
                        updateInfo = updateInfo,
                        isDownloading = isDownloading,
                    )
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        veilleVisible = false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later calls to getIntent return it rather than the launching
        // one.
        setIntent(intent)
        DemandesExternes.lire(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs in lifecycleScope, and runCatching discards any failure so a licence check error
        // cannot crash the resume.
        lifecycleScope.launch { runCatching { deviceRepository.checkLicenseIfStale() } }
        val now = SystemClock.elapsedRealtime()
        // Example: a first resume at 50,000 ms syncs. A resume at 200,000 ms (150,000 ms later,
        // within 300,000) returns early. A resume at 360,000 ms syncs again and moves the stamp.
        if (lastPlaylistSyncMs != 0L && now - lastPlaylistSyncMs <= 300_000L) return
        // The stamp is set before the call, so a failing sync is still throttled.
        lastPlaylistSyncMs = now
        updateViewModel.syncPlaylists()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
    }

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* résultat ignoré */ }

    private fun requestNotificationPermissionIfNeeded() {
        // Android 13+ → demande POST_NOTIFICATIONS
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) return
        // runCatching swallows any failure to launch the request. Because the result is ignored, a
        // denial is not retried here.
        runCatching { notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }
    }

    internal companion object {
        /**
         * 180,000 ms. With a 10 s poll, the overlay appears between 3:00 and 3:10 after the last
         * input.
         */
        const val DELAI_VEILLE_MS = 3 * 60 * 1000L  // 3 min sans interaction → veille
    }
}

/**
 * Contenu de l'activité : la navigation, la proposition de mise à jour, et l'écran de veille
 * après [MainActivity.DELAI_VEILLE_MS] sans touche quand aucune lecture n'est en cours.
 */
@Composable
fun MainActivityContent(activity: MainActivity, updateInfo: CheckUpdateResponse?, isDownloading: Boolean) {
    val navController = rememberNavController()
    // La même instance que celle de l'activité (magasin de l'activité).
    val updateViewModel: UpdateViewModel = viewModel(viewModelStoreOwner = activity)
    // Gates the polling loop below. While false, no screensaver can appear.
    val veilleActive by activity.veilleViewModel.actif.collectAsState()

    TvAppNavigation(navController)
    if (updateInfo != null) {
        TvUpdateDialog(
            releaseNotes = updateInfo.releaseNotes,
            isMandatory = updateInfo.mustUpdate,
            isDownloading = isDownloading,
            onUpdate = updateViewModel::startUpdate,
            onDismiss = updateViewModel::dismissUpdate,
        )
    }
    // Keyed on veilleActive, so a change cancels the running loop and restarts the effect. When it
    // is false, the loop exits at once.
    LaunchedEffect(veilleActive) {
        while (veilleActive) {
            delay(10_000)
            val inactif = SystemClock.elapsedRealtime() - activity.dernierToucherMs >= MainActivity.DELAI_VEILLE_MS
            // Skips if the overlay is already shown or a view keeps the screen on, such as during
            // playback. Images are requested before the overlay becomes visible.
            if (!activity.veilleVisible && inactif && !activity.lectureEnCours()) {
                activity.veilleViewModel.charger()
                activity.veilleVisible = true
            }
        }
    }
    AnimatedVisibility(activity.veilleVisible, enter = fadeIn(), exit = fadeOut()) {
        // The State is collected inside the overlay content, so image list updates recompose only
        // the screensaver.
        VeilleAnimatedContent(activity.veilleViewModel.images.collectAsState())
    }
}

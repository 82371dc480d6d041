/*
 * Runs the TV screensaver as Compose UI inside a dream. Once the service is attached, its window
 * hosts a ComposeView whose content reads the images state, and a coroutine fills that state from
 * the repository. The service is its own lifecycle and saved-state owner: it reaches CREATED in
 * onCreate and DESTROYED on detach, and at detach its coroutine scope is also cancelled.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.veille

import android.service.dreams.DreamService

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

import com.jalranor.powtv_mobile.data.veille.EcranVeilleRepository
import com.jalranor.powtv_mobile.data.veille.ImageVeille

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Service de l'économiseur d'écran (dream) Android TV.
 *
 * DreamService n'est pas un LifecycleOwner : Compose a besoin d'un
 * Lifecycle et d'un SavedStateRegistry, implémentés à la main ici via
 * ViewTreeLifecycleOwner / ViewTreeSavedStateRegistryOwner. Le cycle
 * onDreamingStarted/onDreamingStopped pilote l'état du cycle de vie.
 */
@AndroidEntryPoint
class EcranVeilleService : Hilt_EcranVeilleService(), LifecycleOwner, SavedStateRegistryOwner {
    /**
     * Injected by Hilt; reading it before injection throws UninitializedPropertyAccessException.
     */
    @Inject lateinit var repository: EcranVeilleRepository

    private val registre = LifecycleRegistry(this)
    private val etatSauve = SavedStateRegistryController.create(this)
    /**
     * The Main dispatcher makes the write to images happen on the UI thread, and SupervisorJob
     * stops one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    override val lifecycle get() = registre
    override val savedStateRegistry get() = etatSauve.savedStateRegistry

    override fun onCreate() {
        super.onCreate()
        // Restored with no saved bundle, and it must happen while the lifecycle is still
        // INITIALIZED, because attaching the controller is rejected once the state has moved on.
        etatSauve.performRestore(null)
        registre.currentState = Lifecycle.State.CREATED
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Économiseur : aucune interaction, plein écran (pas de barre
        // système).
        isInteractive = false
        isFullscreen = true
        val vue = ComposeView(this).apply {
            setContent { EcranVeilleTv(images, Modifier, false) }
        }
        // The owners are set on the decor view so the ComposeView, once it is content, finds them
        // by walking up the view tree; without them composition fails when the view attaches.
        window?.decorView?.let {
            it.setViewTreeLifecycleOwner(this)
            it.setViewTreeSavedStateRegistryOwner(this)
        }
        setContentView(vue)
        // Any failure from the repository yields an empty list, and assigning images recomposes
        // the screen with the loaded list.
        scope.launch { images = runCatching { repository.images() }.getOrDefault(emptyList()) }
    }

    /**
     * Compose state read by the content lambda; it starts empty, so the screen first draws with no
     * images.
     */
    private var images by mutableStateOf<List<ImageVeille>>(emptyList())

    /**
     * Moving from CREATED straight to RESUMED makes the registry dispatch ON_START and then
     * ON_RESUME.
     */
    override fun onDreamingStarted() { super.onDreamingStarted(); registre.currentState = Lifecycle.State.RESUMED }
    /**
     * The state drops before super is called, the reverse of the start order.
     */
    override fun onDreamingStopped() { registre.currentState = Lifecycle.State.CREATED; super.onDreamingStopped() }
    override fun onDetachedFromWindow() {
        registre.currentState = Lifecycle.State.DESTROYED
        // Cancelling stops a load that is still in flight, so it cannot write images after
        // teardown.
        scope.cancel()
        super.onDetachedFromWindow()
    }
}

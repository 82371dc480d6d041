package com.jalranor.powtv_mobile.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.auth.AuthRepository
import com.jalranor.powtv_mobile.data.device.DeviceRepository
import com.jalranor.powtv_mobile.data.device.SourceInstallation
import com.jalranor.powtv_mobile.data.model.ImportProgress
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.SupabasePlaylistRepository
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.session.UserProfileRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Decides the first screen after launch from device status, settings, session and profiles,
 * publishing it once through destination.
 */
@HiltViewModel
class SplashViewModel @Inject constructor(
    internal val sessionRepository: SessionRepository,
    internal val deviceRepository: DeviceRepository,
    private val authRepository: AuthRepository,
    internal val settingsRepository: SettingsRepository,
    private val playlistRepository: PlaylistRepository,
    internal val supabasePlaylistRepository: SupabasePlaylistRepository,
    private val userProfileRepository: UserProfileRepository,
    internal val sourceInstallation: SourceInstallation
) : ViewModel() {
    /**
     * Null means no screen has been decided yet; the watchdog only acts while it stays null.
     */
    private val _destination = MutableStateFlow<SplashDestination?>(null)
    val destination: StateFlow<SplashDestination?> = _destination

    /** Progression du chargement initial du contenu (null = pas de chargement). */
    private val _initialSync = MutableStateFlow<ImportProgress?>(null)
    val initialSync: StateFlow<ImportProgress?> = _initialSync

    fun decideDestination(
        requireAccount: Boolean = false,
        promptProfileOnFirstLaunch: Boolean = false,
        waitForInitialContent: Boolean = false,
        promptUserProfile: Boolean = false,
        showSplash: Boolean = false
    ) {
        // Garde-fou : si aucune destination n'a été choisie au bout de 25 s,
        // on quitte l'écran de lancement vers la sélection de profil.
        viewModelScope.launch {
            // Runs beside the main routing and never cancels it; the routing only publishes while
            // no destination has been set, so this fallback is never replaced.
            delay(25_000)
            if (_destination.value == null) {
                Log.w("SplashViewModel", "Aucune destination après 25 s — sortie forcée de l'écran de lancement")
                _destination.value = SplashDestination.ProfileSelection
            }
        }
        viewModelScope.launch {
            // The status is awaited before the activation check and before anything else is read.
            // With showSplash, the splash also stays up for its minimum time.
            val status = if (showSplash) splashStatus() else coroutineScope { deviceRepository.fetchStatus() }

            // Source d'installation : envoyée une fois, sans retenir le routage.
            viewModelScope.launch { sendInstallationWithTimeout() }

            // Launched separately and not awaited, so the token checks below may run before the
            // refresh ends.
            viewModelScope.launch { authRepository.refreshSession() }

            // Required activation takes priority over any status value.
            if (deviceRepository.activationRequise()) {
                _destination.compareAndSet(null, SplashDestination.Expired)
                return@launch
            }

            // Any other status falls through to the checks below.
            when (status) {
                "unknown" -> {
                    // Statut indéterminé : authentification si un compte est requis
                    // et qu'aucun jeton n'est disponible, sinon écran d'expiration.
                    _destination.compareAndSet(null, if (requireAccount && authRepository.getAccessToken() == null) {
                        SplashDestination.WelcomeAuth
                    } else {
                        SplashDestination.Expired
                    })
                    return@launch
                }
                "auth_error" -> {
                    _destination.compareAndSet(null, SplashDestination.AuthError)
                    return@launch
                }
            }

            // Première utilisation : choix de la langue de l'interface.
            // En cas d'échec ou de délai dépassé, on considère la langue comme choisie.
            val languageChosen = runCatching { withTimeout(10_000) { settingsRepository.isLanguageChosen() } }.getOrDefault(true)
            if (!languageChosen) {
                _destination.compareAndSet(null, SplashDestination.LanguageSelect)
                return@launch
            }

            // Guide d'accueil avant les comptes et profils.
            val showGuide = runCatching { withTimeout(5_000) { !settingsRepository.isGuideSeen() } }.getOrDefault(false)
            if (showGuide) {
                _destination.compareAndSet(null, SplashDestination.GuideAccueil)
                return@launch
            }

            if (requireAccount && authRepository.getAccessToken() == null) {
                _destination.compareAndSet(null, SplashDestination.WelcomeAuth)
                return@launch
            }

            if (promptUserProfile) {
                _destination.compareAndSet(null, SplashDestination.WhoIsWatching)
                return@launch
            }

            try {
                // A timeout here throws, and the catch below sends the user to Login.
                val session = withTimeout(10_000) { sessionRepository.getSavedSession() }
                // The chosen profile is only read when a saved session exists.
                var chosenProfile = if (session != null) withTimeout(10_000) { settingsRepository.getChosenProfile() } else null
                var userProfiles = withTimeout(10_000) { userProfileRepository.getProfiles() }
                if (requireAccount && userProfiles.isEmpty() && authRepository.getAccessToken() != null) {
                    // Cache local vide mais utilisateur authentifié : on tente une
                    // synchronisation puis on relit les profils et le profil choisi.
                    withTimeoutOrNull(15_000) { userProfileRepository.sync() }
                    // If a reread fails, the values read before the sync are kept.
                    userProfiles = runCatching { withTimeout(10_000) { userProfileRepository.getProfiles() } }.getOrDefault(userProfiles)
                    chosenProfile = runCatching { withTimeout(10_000) { settingsRepository.getChosenProfile() } }.getOrDefault(chosenProfile)
                }
                val firstLaunchDone = withTimeout(10_000) { settingsRepository.isFirstLaunchPromptDone() }
                if (promptProfileOnFirstLaunch && !firstLaunchDone && userProfiles.isNotEmpty()) {
                    // Premier lancement : on passe une fois par la sélection de profil.
                    settingsRepository.setFirstLaunchPromptDone(true)
                    _destination.compareAndSet(null, SplashDestination.ProfileSelection)
                } else {
                    val chosenId = runCatching { withTimeout(10_000) { settingsRepository.chosenProfileId() } }.getOrNull()
                    // A failed check counts as nothing missing, which still allows Main.
                    val catalogMissing = if (chosenId != null && chosenProfile != null) {
                        val profile: Profile = chosenProfile
                        runCatching {
                            playlistRepository.missingTypesForProfile(profile.id, profile.showLive, profile.showVod, profile.showSeries).isNotEmpty()
                        }.getOrDefault(false)
                    } else {
                        false
                    }
                    // Accès direct à l'écran principal seulement si un profil est choisi
                    // et qu'aucun type de contenu ne lui manque, ou si le contenu initial est attendu.
                    val chosenCatalogPrepared = chosenId != null && chosenProfile != null && (!catalogMissing || waitForInitialContent)
                    if (chosenCatalogPrepared && waitForInitialContent) {
                        runCatching { awaitInitialContent(chosenProfile!!) }
                        // Reset even when loading failed, so null again means nothing is loading.
                        _initialSync.value = null
                    }
                    // No profiles leads to Login even when a chosen catalog is ready.
                    _destination.compareAndSet(null, when {
                        userProfiles.isEmpty() -> SplashDestination.Login
                        chosenCatalogPrepared -> SplashDestination.Main
                        else -> SplashDestination.ProfileSelection
                    })
                }
            } catch (e: Throwable) {
                // Toute erreur inattendue mène à l'écran de connexion plutôt que de
                // laisser l'écran de lancement affiché.
                _destination.compareAndSet(null, SplashDestination.Login)
            }
        }
    }

    /**
     * Si des types de contenu manquent au profil, publie une progression de chargement
     * et attend le chargement initial du contenu, au plus 180 s.
     */
    private suspend fun awaitInitialContent(profile: Profile) {
        val misingTypes = runCatching {
            playlistRepository.missingTypesForProfile(profile.id, profile.showLive, profile.showVod, profile.showSeries)
        }.getOrDefault(emptyList())
        if (misingTypes.isEmpty()) return
        // Placeholder progress shows the loading state before the first callback arrives.
        _initialSync.value = ImportProgress("", null)
        // After 180 s the load is dropped without throwing and the splash moves on.
        withTimeoutOrNull(180_000) {
            supabasePlaylistRepository.loadInitialContent(profile) { progress -> _initialSync.value = progress }
        }
    }
}

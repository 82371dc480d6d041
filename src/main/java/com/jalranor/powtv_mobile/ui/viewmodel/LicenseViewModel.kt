/*
 * Passes the repository's device, licence and user flows straight through for the licence screens
 * and runs one re-check at a time. reverifier sets the verification flag, calls fetchStatus,
 * clears the flag, and calls the callback only when the status is neither unknown nor an auth
 * error and the licence reports valid.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.auth.AuthRepository
import com.jalranor.powtv_mobile.data.device.DeviceRepository
import com.jalranor.powtv_mobile.data.model.AuthUser
import com.jalranor.powtv_mobile.data.model.DeviceInfo
import com.jalranor.powtv_mobile.data.model.LicenseCheckResponse
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Écrans « licence expirée » et « erreur d'authentification » : identité de l'appareil, verdict
 * de la licence, et nouvelle vérification. Seul un verdict valide du serveur fait repartir.
 */
@HiltViewModel
class LicenseViewModel @Inject constructor(
    private val deviceRepository: DeviceRepository,
    authRepository: AuthRepository
) : ViewModel() {

    val deviceInfo: StateFlow<DeviceInfo?> = deviceRepository.deviceInfo
    val licence: StateFlow<LicenseCheckResponse?> = deviceRepository.licence
    val currentUser: StateFlow<AuthUser?> = authRepository.currentUser

    private val _verification = MutableStateFlow(false)
    val verification: StateFlow<Boolean> = _verification.asStateFlow()

    /** Revérifie l'appareil ; [onValide] (retour au lancement) seulement si la licence est acceptée. */
    fun reverifier(onValide: () -> Unit) {
        // A call made while a check is running returns without launching another.
        if (_verification.value) return
        _verification.value = true
        viewModelScope.launch {
            // Any exception from fetchStatus becomes STATUT_INCONNU, so a failed check never calls
            // onValide.
            val statut = runCatching { deviceRepository.fetchStatus() }.getOrDefault(DeviceRepository.STATUT_INCONNU)
            // Cleared before the verdict, so the flag resets on every completed check, including
            // failed ones.
            _verification.value = false
            // The licence value is read after fetchStatus returns, so it is the value the
            // repository holds at that point.
            if (statut != DeviceRepository.STATUT_INCONNU && statut != DeviceRepository.STATUT_ERREUR_AUTH &&
                licence.value?.valid == true
            ) {
                onValide()
            }
        }
    }
}

package com.jalranor.powtv_mobile.data.auth

import android.util.Log
import com.jalranor.powtv_mobile.data.device.DeviceRepository
import com.jalranor.powtv_mobile.data.session.UserProfileRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Vérifie en arrière-plan que l'appareil est toujours rattaché au compte connecté : retiré du
 * compte depuis le site, il ferme la session et ne garde que les profils qu'il voit encore.
 */
@Singleton
class VerificateurLiaisonCompte @Inject constructor(
    private val deviceRepository: DeviceRepository,
    private val authRepository: AuthRepository,
    private val userProfileRepository: UserProfileRepository,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var demarre = false

    @Synchronized
    fun demarre() {
        if (demarre) return
        demarre = true
        scope.launch {
            delay(DELAI_INITIAL_MS)
            while (isActive) {
                runCatching { verifier() }.onFailure { Log.w(TAG, "vérification de liaison", it) }
                delay(INTERVALLE_MS)
            }
        }
    }

    internal suspend fun verifier() {
        if (authRepository.getAccessToken() == null || deviceRepository.getDeviceKey() == null) return
        authRepository.refreshSession()
        if (authRepository.lierAppareil() == AuthRepository.ResultatLiaison.RefuseParProprietaire) {
            authRepository.logout()
            userProfileRepository.sync()
        }
    }

    private companion object {
        const val TAG = "VerificateurLiaison"
        // Laisse le lancement enregistrer l'appareil et rafraîchir la session d'abord.
        const val DELAI_INITIAL_MS = 30_000L
        const val INTERVALLE_MS = 60 * 60_000L
    }
}

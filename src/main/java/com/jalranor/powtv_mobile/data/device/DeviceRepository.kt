package com.jalranor.powtv_mobile.data.device

import android.content.Context
import com.jalranor.powtv_mobile.data.api.SupabaseService
import com.jalranor.powtv_mobile.data.model.DeviceInfo
import com.jalranor.powtv_mobile.data.model.DeviceRegistrationRequest
import com.jalranor.powtv_mobile.data.model.LicenseCheckRequest
import com.jalranor.powtv_mobile.data.model.LicenseCheckResponse
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Identité de l'appareil auprès du backend (adresse MAC + clé d'appareil), son enregistrement,
 * son statut et sa licence.
 */
@Singleton
class DeviceRepository @Inject constructor(
    private val supabaseService: SupabaseService,
    @ApplicationContext context: Context,
) {
    private val prefs = context.getSharedPreferences("appareil", Context.MODE_PRIVATE)

    /**
     * Identifiant au format MAC : Android ne donne plus l'adresse matérielle, une adresse
     * administrée localement (02:…) est tirée au premier lancement puis gardée.
     */
    @get:JvmName("macAddressValue")
    val macAddress: String = prefs.getString(CLE_MAC, null) ?: nouvelleAdresse().also {
        prefs.edit().putString(CLE_MAC, it).apply()
    }

    private val _deviceInfo = MutableStateFlow<DeviceInfo?>(DeviceInfo(macAddress, getDeviceKey(), STATUT_INCONNU))
    val deviceInfo: StateFlow<DeviceInfo?> = _deviceInfo.asStateFlow()

    /** Dernier verdict de check-license (null tant qu'aucun n'est reçu). */
    private val _licence = MutableStateFlow<LicenseCheckResponse?>(null)
    val licence: StateFlow<LicenseCheckResponse?> = _licence.asStateFlow()

    @Volatile
    private var derniereVerificationMs = 0L

    fun getMacAddress(): String = macAddress

    /** Clé attribuée par le serveur à l'enregistrement, null avant. */
    fun getDeviceKey(): String? = prefs.getString(CLE_CLE, null)

    /**
     * Enregistre l'appareil (register-device) puis vérifie sa licence. Renvoie le statut de
     * l'appareil, "auth_error" si le serveur refuse sa clé, "unknown" si l'une des deux réponses
     * manque : sans verdict de licence, rien n'est ouvert.
     */
    suspend fun fetchStatus(): String = withContext(Dispatchers.IO) {
        try {
            val rep = supabaseService.registerDevice(DeviceRegistrationRequest(macAddress, getDeviceKey()))
            if (rep.code() == 401 || rep.code() == 403) return@withContext STATUT_ERREUR_AUTH
            val appareil = rep.body()?.device?.takeIf { rep.isSuccessful && it.deviceKey != null }
                ?: return@withContext STATUT_INCONNU
            prefs.edit().putString(CLE_CLE, appareil.deviceKey).apply()
            _deviceInfo.value = appareil.copy(macAddress = macAddress)
            verifierLicence()
        } catch (e: IOException) {
            STATUT_INCONNU
        }
    }

    /** Vrai dès que le serveur a répondu que la licence n'est pas valide. */
    fun activationRequise(): Boolean = licence.value?.valid == false

    /** Revérifie la licence si le dernier verdict date de plus d'une heure. */
    suspend fun checkLicenseIfStale() {
        if (System.currentTimeMillis() - derniereVerificationMs < DUREE_VERDICT_MS) return
        withContext(Dispatchers.IO) { verifierLicence() }
    }

    /** Statut renvoyé par le serveur avec les playlists de l'appareil. */
    fun updateDeviceStatus(status: String?) {
        if (status.isNullOrBlank()) return
        _deviceInfo.update { it?.copy(status = status) }
    }

    private suspend fun verifierLicence(): String {
        val cle = getDeviceKey() ?: return STATUT_INCONNU
        val rep = supabaseService.checkLicense(LicenseCheckRequest(macAddress, cle))
        if (rep.code() == 401 || rep.code() == 403) return STATUT_ERREUR_AUTH
        val verdict = rep.body()?.takeIf { rep.isSuccessful } ?: return STATUT_INCONNU
        derniereVerificationMs = System.currentTimeMillis()
        _licence.value = verdict
        updateDeviceStatus(verdict.status)
        return deviceInfo.value?.status ?: STATUT_INCONNU
    }

    private fun nouvelleAdresse(): String {
        val octets = ByteArray(6).also { SecureRandom().nextBytes(it) }
        octets[0] = 0x02
        return octets.joinToString(":") { "%02X".format(it) }
    }

    companion object {
        const val STATUT_INCONNU = "unknown"
        const val STATUT_ERREUR_AUTH = "auth_error"
        private const val CLE_MAC = "mac_address"
        private const val CLE_CLE = "device_key"
        private const val DUREE_VERDICT_MS = 60 * 60_000L
    }
}

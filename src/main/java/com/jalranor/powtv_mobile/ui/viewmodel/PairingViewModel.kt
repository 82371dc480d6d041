/*
 * Runs device pairing as a single polling coroutine. demarrer makes sure the device has a key,
 * asks the server for a code and publishes it, then polls its status every two seconds until it is
 * linked, refused or expired. On linking it opens the account session, syncs profiles and
 * playlists and moves to Lie; any other failure becomes Erreur. arreter cancels the coroutine and
 * returns to Inactif.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.api.SupabaseService
import com.jalranor.powtv_mobile.data.auth.AuthRepository
import com.jalranor.powtv_mobile.data.device.DeviceRepository
import com.jalranor.powtv_mobile.data.model.PairStartRequest
import com.jalranor.powtv_mobile.data.model.PairStatusRequest
import com.jalranor.powtv_mobile.data.repository.SupabasePlaylistRepository
import com.jalranor.powtv_mobile.data.session.UserProfileRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Appairage par QR code : la TV affiche un code (et son URL), le compte le valide depuis un
 * téléphone ou le site ; la TV reçoit alors la session du compte, s'y rattache, puis reprend
 * ses profils et ses playlists.
 */
@HiltViewModel
class PairingViewModel @Inject constructor(
    private val supabaseService: SupabaseService,
    private val deviceRepository: DeviceRepository,
    private val authRepository: AuthRepository,
    private val userProfileRepository: UserProfileRepository,
    private val supabasePlaylistRepository: SupabasePlaylistRepository
) : ViewModel() {

    sealed class Etat {
        object Inactif : Etat()
        object Demande : Etat()
        /** Code à saisir ; [url] est celle du QR code. */
        data class Code(val code: String, val url: String?) : Etat()
        object Lie : Etat()
        data class Erreur(val message: String) : Etat()
    }

    private val _etat = MutableStateFlow<Etat>(Etat.Inactif)
    val etat: StateFlow<Etat> = _etat.asStateFlow()

    /**
     * The running pairing loop; demarrer cancels the previous one before starting, so at most one
     * runs.
     */
    private var attente: Job? = null

    /** Demande un code puis attend sa validation ; un code expiré est remplacé par un nouveau. */
    fun demarrer() {
        // Restarting drops any earlier loop together with its code.
        attente?.cancel()
        attente = viewModelScope.launch {
            _etat.value = Etat.Demande
            try {
                // Fetches the status once to obtain a key when none is stored; if there is still
                // none, the next line ends in Erreur.
                if (deviceRepository.getDeviceKey() == null) deviceRepository.fetchStatus()
                val cle = deviceRepository.getDeviceKey() ?: throw IllegalStateException("appareil non enregistré")
                val mac = deviceRepository.getMacAddress()
                while (true) {
                    val code = supabaseService.pairStart(PairStartRequest(mac, cle)).body()
                        ?: throw IllegalStateException("pair-start sans réponse")
                    _etat.value = Etat.Code(code.code, code.pairUrl)
                    while (true) {
                        // The first poll comes two seconds after the code is shown.
                        delay(INTERVALLE_MS)
                        val statut = supabaseService.pairStatus(PairStatusRequest(mac, cle, code.code)).body()
                        // A null body, or any status other than linked or pending, leaves the
                        // inner loop, and the outer loop then requests a new code.
                        when (statut?.status) {
                            "linked" -> {
                                // A linked status without a session throws and ends in Erreur.
                                authRepository.ouvrirSession(statut.session ?: throw IllegalStateException("session absente"))
                                // Rattaché au compte : ses profils (claim + sync) et ses playlists.
                                runCatching { userProfileRepository.syncWithRemote() }
                                // Sync failures are ignored, so the state reaches Lie as soon as
                                // the session is open.
                                runCatching { supabasePlaylistRepository.syncPlaylists() }
                                _etat.value = Etat.Lie
                                return@launch
                            }
                            "pending" -> continue
                            else -> break
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling from arreter or from a new demarrer ends the loop
                // instead of showing Erreur.
                throw e
            } catch (e: Exception) {
                // An exception with no message gives an empty text.
                _etat.value = Etat.Erreur(e.message ?: "")
            }
        }
    }

    fun arreter() {
        attente?.cancel()
        _etat.value = Etat.Inactif
    }

    private companion object {
        /**
         * Wait between two status polls, in milliseconds.
         */
        const val INTERVALLE_MS = 2_000L
    }
}

/*
 * Loads one playlist into the edit form and saves the edited values. enregistrer checks the form
 * at once, then in a coroutine builds the new profile, verifies changed Xtream credentials with
 * the panel, stores the profile locally, clears or refreshes dependent data, and copies name,
 * type, address and credentials to the remote playlist when one is linked. Errors are published in
 * erreur as string resource ids, enregistrement is true while a save runs, and onFait is called
 * only after every step has succeeded.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.core.R
import com.jalranor.powtv_mobile.data.api.XtreamApiService
import com.jalranor.powtv_mobile.data.epg.EpgRepository
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.SupabasePlaylistRepository
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.util.normalizeXtreamBaseUrl
import com.jalranor.powtv_mobile.util.texteEchecPlaylist
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Modification d'une playlist (nom, adresse, identifiants, guide TV, types affichés). Des
 * identifiants Xtream changés sont d'abord vérifiés auprès du panneau ; une autre source vide
 * le catalogue et les reprises de la playlist, qui sera rechargée.
 */
@HiltViewModel
class ProfileInfoEditViewModel @Inject constructor(
    @ApplicationContext context: Context,
    private val sessionRepository: SessionRepository,
    private val supabasePlaylistRepository: SupabasePlaylistRepository,
    private val xtreamApi: XtreamApiService,
    private val playlistRepository: PlaylistRepository,
    settingsRepository: SettingsRepository,
    private val playbackRepository: PlaybackRepository,
    private val epgRepository: EpgRepository
) : ViewModel() {

    private val _profile = MutableStateFlow<Profile?>(null)
    val profile: StateFlow<Profile?> = _profile.asStateFlow()

    /** Texte de l'erreur à afficher (null = aucune). */
    private val _erreur = MutableStateFlow<Int?>(null)
    val erreur: StateFlow<Int?> = _erreur.asStateFlow()

    private val _enregistrement = MutableStateFlow(false)
    val enregistrement: StateFlow<Boolean> = _enregistrement.asStateFlow()

    /** [profileId] = id de la playlist, ou "active" pour la playlist active. */
    fun charger(profileId: String) {
        viewModelScope.launch {
            // "active" reads the active playlist and any other value is looked up by id in the
            // profile list; both take only the first value emitted.
            val trouve = if (profileId == "active") {
                sessionRepository.activeProfile.first()
            } else {
                sessionRepository.profiles.first().firstOrNull { it.id == profileId }
            }
            _profile.value = trouve
            // When nothing is found, the message depends on how the playlist was asked for.
            _erreur.value = when {
                trouve != null -> null
                profileId == "active" -> R.string.profile_err_no_active
                else -> R.string.profile_err_not_found
            }
        }
    }

    fun enregistrer(
        nom: String,
        url: String,
        username: String?,
        password: String?,
        epgUrl: String?,
        epgOffsetHours: Int,
        showLive: Boolean,
        showVod: Boolean,
        showSeries: Boolean,
        onFait: () -> Unit
    ) {
        // A save needs a profile loaded by charger first.
        val actuel = _profile.value ?: run { _erreur.value = R.string.profile_err_no_loaded; return }
        val xtream = actuel.loginType == LoginType.XTREAM
        // The checks run in this order and only the first failure is shown; a valid form clears
        // any earlier error.
        _erreur.value = when {
            nom.isBlank() -> R.string.profile_err_name_required
            url.isBlank() -> R.string.profile_err_url_required
            xtream && (username.isNullOrBlank() || password.isNullOrBlank()) -> R.string.profile_err_xtream_creds
            else -> null
        }
        if (_erreur.value != null) return
        _enregistrement.value = true
        viewModelScope.launch {
            try {
                val adresse = if (xtream) normalizeXtreamBaseUrl(url) ?: url.trim().trimEnd('/') else url.trim()
                // Fields of the other login type are carried over unchanged, and a blank guide URL
                // is stored as null.
                val modifie = actuel.copy(
                    name = nom.trim(),
                    m3uUrl = if (xtream) actuel.m3uUrl else adresse,
                    xtreamBaseUrl = if (xtream) adresse else actuel.xtreamBaseUrl,
                    xtreamUsername = if (xtream) username!!.trim() else actuel.xtreamUsername,
                    xtreamPassword = if (xtream) password else actuel.xtreamPassword,
                    epgUrl = epgUrl?.trim()?.ifBlank { null },
                    epgOffsetHours = epgOffsetHours,
                    showLive = showLive,
                    showVod = showVod,
                    showSeries = showSeries,
                )
                // Any change to the address or the credentials counts as a new source, for either
                // login type.
                val autreSource = modifie.xtreamBaseUrl != actuel.xtreamBaseUrl || modifie.m3uUrl != actuel.m3uUrl ||
                    modifie.xtreamUsername != actuel.xtreamUsername || modifie.xtreamPassword != actuel.xtreamPassword
                if (xtream && autreSource) {
                    // username and password are not null here because the form check rejected
                    // blank Xtream credentials.
                    val reponse = runCatching { xtreamApi.login("$adresse/player_api.php", modifie.xtreamUsername!!, password!!) }
                        .getOrElse { _erreur.value = texteEchecPlaylist(it); return@launch }
                    // The reply is accepted only when the call succeeded and auth is "1"; on any
                    // failure nothing is saved.
                    if (!reponse.isSuccessful || reponse.body()?.userInfo?.auth != "1") {
                        _erreur.value = R.string.echec_playlist_identifiants
                        return@launch
                    }
                }
                sessionRepository.updateProfile(modifie)
                if (autreSource) {
                    // A new source clears the playlist's catalogue and playback data so that it is
                    // loaded again.
                    playlistRepository.clearProfileData(modifie.id)
                    playbackRepository.clearProfile(modifie.id)
                } else if (modifie.epgUrl != actuel.epgUrl || modifie.epgOffsetHours != actuel.epgOffsetHours) {
                    // This is a child coroutine: the forced guide refresh runs alongside the rest,
                    // does not delay onFait, and its failures are ignored.
                    launch { runCatching { epgRepository.refreshEpg(modifie, force = true) } }
                }
                _profile.value = modifie
                val remoteId = modifie.remotePlaylistId
                if (remoteId != null) {
                    // Sends the address and, for Xtream only, the credentials; for M3U both
                    // credentials are sent as null.
                    val copieServeur = supabasePlaylistRepository.updatePlaylist(
                        playlistId = remoteId,
                        name = modifie.name,
                        type = if (xtream) "xtream" else "m3u",
                        url = adresse,
                        username = modifie.xtreamUsername.takeIf { xtream },
                        password = modifie.xtreamPassword.takeIf { xtream },
                    )
                    // The local profile is already saved at this point; onFait is skipped.
                    if (!copieServeur) {
                        _erreur.value = R.string.profile_err_cloud_sync
                        return@launch
                    }
                }
                onFait()
            } catch (e: Exception) {
                _erreur.value = R.string.profile_err_unexpected
            } finally {
                // Also runs on each early return, so the saving flag is lowered in every case.
                _enregistrement.value = false
            }
        }
    }
}

/*
 * Lists the playlists the watching user may open and switches the active one. switchTo runs the
 * activator, which reports each progress step and the name being loaded, and then makes the
 * playlist active. When the switch ends, even after a failure, the two progress flows are cleared
 * and the busy flag is lowered.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.model.ImportProgress
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.repository.ActivateurDePlaylist
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.session.UserProfileRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Bascule d'une playlist à l'autre depuis l'accueil, avec la progression de son chargement. */
@HiltViewModel
class PlaylistSwitchViewModel @Inject constructor(
    private val sessionRepository: SessionRepository,
    userProfileRepository: UserProfileRepository,
    private val activateur: ActivateurDePlaylist
) : ViewModel() {

    /** Playlists du profil qui regarde (toutes s'il n'en a aucune d'attribuée). */
    val playlists: StateFlow<List<Profile>> =
        combine(sessionRepository.profiles, userProfileRepository.activeProfile) { profils, qui ->
            val ids = qui?.playlistIds.orEmpty()
            // For example, allowed ids [a] keep only the playlist whose remotePlaylistId is a,
            // while a null or empty id list keeps every playlist.
            if (ids.isEmpty()) profils else profils.filter { it.remotePlaylistId in ids }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Eager sharing keeps value current even with no subscriber, which switchTo relies on; with no
     * active playlist it is an empty string.
     */
    val activePlaylistId: StateFlow<String> = sessionRepository.activeProfileId
        .map { it.orEmpty() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    private val _basculeEnCours = MutableStateFlow(false)
    val basculeEnCours: StateFlow<Boolean> = _basculeEnCours.asStateFlow()

    private val _syncProgress = MutableStateFlow<ImportProgress?>(null)
    val syncProgress: StateFlow<ImportProgress?> = _syncProgress.asStateFlow()

    private val _syncingName = MutableStateFlow<String?>(null)
    val syncingName: StateFlow<String?> = _syncingName.asStateFlow()

    fun switchTo(profile: Profile) {
        // Ignores taps while a switch is running and taps on the playlist that is already active.
        if (_basculeEnCours.value || profile.id == activePlaylistId.value) return
        _basculeEnCours.value = true
        viewModelScope.launch {
            try {
                // Ce qui a pu être importé reste utilisable : la bascule se fait même si le
                // chargement est incomplet.
                runCatching {
                    // The callbacks stream each progress step and the name being loaded into the
                    // flows the screen shows.
                    activateur.activer(profile, progres = { _syncProgress.value = it }, nom = { _syncingName.value = it })
                }
                sessionRepository.setActiveProfile(profile.id)
            } finally {
                _syncProgress.value = null
                _syncingName.value = null
                _basculeEnCours.value = false
            }
        }
    }
}

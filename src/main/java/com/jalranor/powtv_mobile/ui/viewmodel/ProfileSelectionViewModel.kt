/*
 * Exposes the session's playlist profiles and the active profile id as eagerly shared state, and
 * drives selection, deletion and an account sync. Creating the view model starts a sync of the
 * account playlists and the user profile, and synchro is true while it runs. Deleting a profile
 * removes the account copy first, then the local profile, its catalogue data and its playback
 * data, in that order within one coroutine.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.SupabasePlaylistRepository
import com.jalranor.powtv_mobile.data.repository.TmdbRepository
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.session.UserProfileRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Choix de la playlist (profil de playlist) : liste, activation, suppression, synchro du compte. */
@HiltViewModel
class ProfileSelectionViewModel @Inject constructor(
    private val sessionRepository: SessionRepository,
    private val playlistRepository: PlaylistRepository,
    tmdbRepository: TmdbRepository,
    private val playbackRepository: PlaybackRepository,
    private val supabasePlaylistRepository: SupabasePlaylistRepository,
    private val userProfileRepository: UserProfileRepository,
    @ApplicationContext context: Context
) : ViewModel() {

    /**
     * Eagerly started, so it follows the session's list from creation on, even with no collector;
     * it stays empty until the session first emits.
     */
    val profiles: StateFlow<List<Profile>> =
        sessionRepository.profiles.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Null both before the first emission and whenever the session itself reports null.
     */
    val activeProfileId: StateFlow<String?> = sessionRepository.activeProfileId
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _synchro = MutableStateFlow(false)
    val synchro: StateFlow<Boolean> = _synchro.asStateFlow()

    init {
        rafraichir()
    }

    /** Reprend les playlists du compte (ajoutées ou retirées ailleurs). */
    fun rafraichir() {
        // Each call launches its own coroutine; calls are not serialised with one another.
        viewModelScope.launch {
            _synchro.value = true
            // Each sync is wrapped on its own, so a failing playlist sync still lets the profile
            // sync run, and synchro always returns to false.
            runCatching { supabasePlaylistRepository.syncPlaylists() }
            runCatching { userProfileRepository.sync() }
            _synchro.value = false
        }
    }

    fun selectProfile(profile: Profile, onSelected: () -> Unit) {
        viewModelScope.launch {
            // onSelected runs only after setActiveProfile returns, and not at all if
            // viewModelScope is cancelled first.
            sessionRepository.setActiveProfile(profile.id)
            onSelected()
        }
    }

    /** Retire la playlist du compte et de l'appareil, avec son catalogue et ses reprises. */
    fun deleteProfile(profile: Profile) {
        viewModelScope.launch {
            // Only profiles linked to an account playlist have a remote copy; if this call throws,
            // the coroutine ends and the local steps below do not run.
            profile.remotePlaylistId?.let { supabasePlaylistRepository.deletePlaylist(it) }
            sessionRepository.deleteProfile(profile.id)
            playlistRepository.clearProfileData(profile.id)
            playbackRepository.clearProfile(profile.id)
        }
    }
}

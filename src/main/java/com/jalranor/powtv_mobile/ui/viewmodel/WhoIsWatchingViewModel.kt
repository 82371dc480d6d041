/*
 * Drives the « Qui regarde ? » screen. It exposes the account's viewing profiles, the device's
 * playlists, avatar categories, a loading progress and an error flag as StateFlows. init shows the
 * local profile copy at once, then syncs with the server and reloads it, and refreshes playlists
 * and the avatar catalogue. Each write (save, delete, playlist assignment) goes through
 * UserProfileRepository and, on success, re-reads the whole list, so _profils mirrors the
 * repository instead of being edited in place. choisir sets the viewing profile, activates one of
 * its playlists while reporting progress, clears that progress, then calls onPret.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.model.AvatarsPowtv
import com.jalranor.powtv_mobile.data.model.ImportProgress
import com.jalranor.powtv_mobile.data.model.ProfilDistant
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.data.repository.ActivateurDePlaylist
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.SupabasePlaylistRepository
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.session.UserProfileRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * « Qui regarde ? » et gestion des profils : liste, code PIN, création et modification (nom,
 * avatar, couleur), attribution des playlists, puis entrée avec la playlist du profil choisi.
 */
@HiltViewModel
class WhoIsWatchingViewModel @Inject constructor(
    private val userProfileRepository: UserProfileRepository,
    private val sessionRepository: SessionRepository,
    playlistRepository: PlaylistRepository,
    private val playbackRepository: PlaybackRepository,
    private val supabasePlaylistRepository: SupabasePlaylistRepository,
    private val activateur: ActivateurDePlaylist,
    @ApplicationContext context: Context,
    private val clientHttp: OkHttpClient
) : ViewModel() {

    /**
     * Only ever replaced as a whole by getProfiles results, never patched locally.
     */
    private val _profils = MutableStateFlow<List<ProfilDistant>>(emptyList())
    val profils: StateFlow<List<ProfilDistant>> = _profils.asStateFlow()

    /** Toutes les playlists de l'appareil, pour le choix des playlists d'un profil. */
    val playlists: StateFlow<List<Profile>> =
        sessionRepository.profiles.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Shared directly from AvatarsPowtv, so the refresh launched in init updates it without any
     * code here.
     */
    val categories: StateFlow<List<AvatarsPowtv.Categorie>> = AvatarsPowtv.categories

    /**
     * Non-null only while choisir is activating a playlist; choisir resets it to null even when
     * activation throws.
     */
    private val _chargement = MutableStateFlow<ImportProgress?>(null)
    val chargement: StateFlow<ImportProgress?> = _chargement.asStateFlow()

    /**
     * Label given by the activateur's nom callback during the same loading phase as chargement.
     */
    private val _chargementNom = MutableStateFlow<String?>(null)
    val chargementNom: StateFlow<String?> = _chargementNom.asStateFlow()

    /**
     * Set to true by a failed save, delete or assignment; only a successful enregistrer sets it
     * back to false.
     */
    private val _erreur = MutableStateFlow(false)
    val erreur: StateFlow<Boolean> = _erreur.asStateFlow()

    /**
     * Three independent coroutines: the first gives a quick local list, the second overwrites it
     * after the server sync, the third loads avatars in parallel.
     */
    init {
        viewModelScope.launch { _profils.value = userProfileRepository.getProfiles() }
        viewModelScope.launch {
            // Copie locale d'abord, puis le serveur : profils et playlists du compte.
            runCatching { userProfileRepository.sync() }
            // Runs even when sync threw, since runCatching swallows the failure, so the list is at
            // worst the local copy again.
            _profils.value = userProfileRepository.getProfiles()
            // A playlist sync failure is ignored and leaves the profile list as it is.
            runCatching { supabasePlaylistRepository.syncPlaylists() }
        }
        // Uses the injected OkHttpClient, so avatar downloads go through the app's HTTP
        // configuration.
        viewModelScope.launch { AvatarsPowtv.actualiser(clientHttp) }
    }

    /** Pavé PIN : un profil sans code s'ouvre toujours. */
    fun verifierPin(profil: ProfilDistant, pin: String): Boolean =
        profil.pin.isNullOrEmpty() || profil.pin == pin

    /** Crée ([id] null) ou modifie un profil. */
    fun enregistrer(
        id: String?,
        nom: String,
        avatarKey: String,
        couleur: Int,
        pin: String?,
        onFait: (ProfilDistant) -> Unit = {}
    ) {
        viewModelScope.launch {
            // The id check stops a null id (creation) from matching a stored profile; on creation
            // the base is a fresh ProfilDistant(id = null).
            val ancien = _profils.value.firstOrNull { it.id != null && it.id == id }
            // Editing keeps the old profile's other fields, such as playlistIds. The name is
            // trimmed, and an empty PIN is stored as null, which verifierPin treats as no code.
            val profil = (ancien ?: ProfilDistant(id = id))
                .copy(name = nom.trim(), avatarKey = avatarKey, color = couleur, pin = pin?.takeIf { it.isNotEmpty() })
            // saveProfile returns a Result; the saved profile given to onFait is the repository's,
            // not the local copy built above.
            userProfileRepository.saveProfile(profil)
                .onSuccess {
                    _erreur.value = false
                    _profils.value = userProfileRepository.getProfiles()
                    onFait(it)
                }
                .onFailure { _erreur.value = true }
        }
    }

    fun supprimer(profil: ProfilDistant) {
        // A profile without an id is ignored silently: no call, no error flag.
        val id = profil.id ?: return
        viewModelScope.launch {
            if (userProfileRepository.deleteProfile(id)) {
                // Playback history is cleared only after the server-side deletion succeeded.
                playbackRepository.clearProfile(id)
                _profils.value = userProfileRepository.getProfiles()
            } else {
                _erreur.value = true
            }
        }
    }

    /** [ids] = playlists cochées (id local) ; le serveur garde leur id distant. */
    fun attribuerPlaylists(profil: ProfilDistant, ids: List<String>, onFait: () -> Unit = {}) {
        viewModelScope.launch {
            // Checked local ids map to remote ids, and playlists with no remotePlaylistId are
            // dropped: ids ["a","b"] where only "a" has remote "r1" gives ["r1"]. An empty result
            // means playlistsDe shows every playlist.
            val distants = playlists.value.filter { it.id in ids }.mapNotNull { it.remotePlaylistId }
            userProfileRepository.saveProfile(profil.copy(playlistIds = distants))
                .onSuccess {
                    _profils.value = userProfileRepository.getProfiles()
                    onFait()
                }
                .onFailure { _erreur.value = true }
        }
    }

    /** Playlists attribuées au profil (toutes s'il n'en a aucune). */
    fun playlistsDe(profil: ProfilDistant): List<Profile> =
        if (profil.playlistIds.isEmpty()) playlists.value
        else playlists.value.filter { it.remotePlaylistId in profil.playlistIds }

    /**
     * Entre avec [profil] : sa playlist active si elle lui est attribuée, sinon sa première, est
     * chargée puis activée avant [onPret].
     */
    fun choisir(profil: ProfilDistant, onPret: () -> Unit) {
        viewModelScope.launch {
            // The viewing profile is set before the playlist is chosen and loaded.
            userProfileRepository.setActiveProfile(profil.id)
            val siennes = playlistsDe(profil)
            // activeProfileId here is the device's active playlist, not the viewing profile.
            val active = sessionRepository.activeProfileId.first()
            // With the profile's playlists [P1, P2] and P2 active, P2 is kept; if P3 is active, P1
            // is used; with no playlist, nothing is activated.
            val cible = siennes.firstOrNull { it.id == active } ?: siennes.firstOrNull()
            if (cible != null) {
                // Activation failures are swallowed, so the target playlist is still made active
                // on the next line.
                runCatching {
                    activateur.activer(cible, progres = { _chargement.value = it }, nom = { _chargementNom.value = it })
                }
                sessionRepository.setActiveProfile(cible.id)
            }
            // Cleared before onPret so the loading display is gone when the caller navigates.
            _chargement.value = null
            _chargementNom.value = null
            onPret()
        }
    }
}

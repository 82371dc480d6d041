/*
 * Keeps local profiles and the device's remote playlist list in step through Supabase Edge
 * Functions, identifying the device by MAC address and device key. syncPlaylists is the hub: under
 * a mutex it takes or fetches the remote list, replays pending deletions kept as tombstones in the
 * "session" DataStore, drops local profiles whose remote playlist is gone, links or creates remote
 * entries for unlinked profiles, then copies remote names, URLs and credentials onto local
 * profiles. deletePlaylist shares the tombstone set with the sync, so a deletion the server has
 * not confirmed is not undone by the next sync. Network errors are logged and turned into null or
 * false instead of being thrown.
 */
package com.jalranor.powtv_mobile.data.repository

import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.jalranor.powtv_mobile.data.api.SupabaseService
import com.jalranor.powtv_mobile.data.auth.AuthRepository
import com.jalranor.powtv_mobile.data.device.DeviceRepository
import com.jalranor.powtv_mobile.data.model.ImportProgress
import com.jalranor.powtv_mobile.data.model.LicenseCheckRequest
import com.jalranor.powtv_mobile.data.model.PlaylistAddFunctionRequest
import com.jalranor.powtv_mobile.data.model.PlaylistDeleteFunctionRequest
import com.jalranor.powtv_mobile.data.model.PlaylistUpdateFunctionRequest
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.model.SupabasePlaylist
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.util.buildXtreamXmltvUrl
import com.jalranor.powtv_mobile.util.normalizeXtreamBaseUrl
import java.util.UUID
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Calcul pur de la liste dédupliquée.
 * Chaque groupe (url+username) devient UNE entrée portant son id Supabase :
 * l'id lié localement si présent, sinon le premier du groupe.
 * Fonction pure (zéro Android).
 */
internal fun playlistsDistinctes(
    playlists: List<SupabasePlaylist>,
    idsLiesLocalement: Set<String?>,
): List<SupabasePlaylist> =
    playlists
        .groupBy { "${it.url}_${it.username}" }
        .values
        .map { groupe -> groupe.firstOrNull { it.id in idsLiesLocalement } ?: groupe.first() }

/**
 * Playlists declared remotely, exposed through Supabase Edge Functions
 * and authenticated with MAC + device key.
 */
@Singleton
class SupabasePlaylistRepository @Inject constructor(
    private val supabaseService: SupabaseService,
    private val deviceRepository: DeviceRepository,
    private val authRepository: AuthRepository,
    private val sessionRepository: SessionRepository,
    private val playlistRepository: PlaylistRepository,
    @Named("session") private val dataStore: DataStore<Preferences>
) {

    /**
     * An empty list means the server answered with no playlists, while null means no device key,
     * an error status, a missing body or an exception; syncPlaylists stops on null instead of
     * treating it as an empty list.
     */
    suspend fun getPlaylists(): List<SupabasePlaylist>? = withContext(Dispatchers.IO) {
        val mac = deviceRepository.getMacAddress()
        val deviceKey = deviceRepository.getDeviceKey() ?: return@withContext null

        try {
            val response = supabaseService.getDevicePlaylists(
                LicenseCheckRequest(macAddress = mac, deviceKey = deviceKey)
            )
            if (!response.isSuccessful || response.body() == null) {
                Log.e("SupabasePlaylistRepo", "Error fetching playlists: ${response.code()}")
                return@withContext null
            }

            // The device status from the same response is stored before the playlists are
            // returned, so every successful fetch also refreshes the device state.
            deviceRepository.updateDeviceStatus(response.body()!!.deviceStatus)
            response.body()!!.playlists
        } catch (e: Exception) {
            Log.e("SupabasePlaylistRepo", "Exception fetching playlists", e)
            null
        }
    }

    /**
     * Verrou non ré-entrant : ni `getPlaylists()` ni
     * `sessionRepository.addProfile()` ne sont atomiques. Le mutex est porté
     * par le singleton pour sérialiser les synchronisations.
     */
    private val syncMutex = Mutex()

    /**
     * Suppressions de playlists pas encore confirmées par le serveur,
     * conservées dans le store "session" pour survivre au redémarrage.
     */
    private val CLE_SUPPRESSIONS_EN_ATTENTE = stringSetPreferencesKey("playlists_supprimees_en_attente")

    /**
     * Passing fetchedPlaylists skips a second request; null means fetch now. The order matters:
     * tombstones are replayed first, then profiles are deleted or linked against the filtered
     * list, then remote values are copied onto a fresh read of the profiles.
     */
    suspend fun syncPlaylists(fetchedPlaylists: List<SupabasePlaylist>? = null) {
        // The lock covers the whole sync, so concurrent calls run one after another; because the
        // mutex is not re-entrant, nothing inside may call syncPlaylists again or it will wait
        // forever.
        syncMutex.withLock {
            withContext(Dispatchers.IO) {
                try {
                    // Stopping on null matters: going on with an empty list would match no remote
                    // id and delete every linked profile in the loop below.
                    val remotePlaylists = fetchedPlaylists ?: getPlaylists() ?: return@withContext

                    // Rejouer les suppressions orphelines AVANT toute réconciliation :
                    // une entrée qu'on n'a pas réussi à supprimer revient dans la liste
                    // distante, et sans ce filtrage on la recréerait localement.
                    pierresTombales().forEach { pierreTombale ->
                        if (pousseLaSuppression(pierreTombale)) {
                            // A tombstone is lifted only when the server confirmed the deletion or
                            // answered 404; otherwise it stays and is retried on the next sync.
                            leverPierreTombale(pierreTombale)
                        }
                    }
                    // The set is read again after the replay, so only deletions still pending are
                    // filtered out. Example: if the server still lists "a" and deleting "a" keeps
                    // failing, "a" is dropped here, and a profile linked to "a" is deleted below
                    // rather than kept.
                    val pierresTombales = pierresTombales()
                    val syncablePlaylists = remotePlaylists.filterNot { it.id in pierresTombales }

                    val localProfiles = sessionRepository.getProfiles().first()
                    // Preferring ids already linked keeps the id a profile points to as its
                    // group's entry; otherwise the propagation loop would find no profile for the
                    // chosen id and add a duplicate.
                    val linkedRemoteIds = localProfiles.mapNotNull { it.remotePlaylistId }.toSet()
                    val distinctPlaylists = playlistsDistinctes(syncablePlaylists, linkedRemoteIds)

                    for (profile in localProfiles) {
                        val remoteId = profile.remotePlaylistId
                        // Delete local profiles whose playlist disappeared remotely.
                        if (remoteId != null && syncablePlaylists.none { it.id == remoteId }) {
                            // The profile is removed first, then its cached playlist data is
                            // cleared, and the loop moves on since nothing else applies to it.
                            sessionRepository.deleteProfile(profile.id)
                            playlistRepository.clearProfileData(profile.id)
                            continue
                        }
                        // Link local profiles without a remote playlist: reuse a matching
                        // remote playlist, otherwise create it remotely.
                        if (remoteId == null) {
                            // Any login type other than XTREAM is handled as m3u here.
                            val type = if (profile.loginType == LoginType.XTREAM) "xtream" else "m3u"
                            // A profile with no URL for its type stays unlinked.
                            val url = (if (type == "xtream") profile.xtreamBaseUrl else profile.m3uUrl) ?: continue
                            val existing = distinctPlaylists.firstOrNull { playlist ->
                                playlist.url.trimEnd('/').equals(url.trimEnd('/'), ignoreCase = true) &&
                                    (playlist.username ?: "") == (profile.xtreamUsername ?: "")
                            }
                            // The profile is created remotely only when nothing matches; a null id
                            // from addPlaylist leaves the profile unlinked, so the next sync tries
                            // again.
                            val id = existing?.id
                                ?: addPlaylist(profile.name, type, url, profile.xtreamUsername, profile.xtreamPassword)
                            if (id != null) {
                                // Only remotePlaylistId changes; the rest of the profile is copied
                                // as is.
                                sessionRepository.updateProfile(profile.copy(remotePlaylistId = id))
                            }
                        }
                    }

                    // One-way propagation: Remote -> Local (only if name/credentials/type changed remotely)
                    val profilsAJour = sessionRepository.getProfiles().first()
                    // Iterating the deduplicated list means several remote entries with the same
                    // url+username yield at most one local profile.
                    for (p in distinctPlaylists) {
                        val local = profilsAJour.find { it.remotePlaylistId == p.id }
                        // Xtream URLs are normalised, falling back to trimming trailing slashes
                        // when normalisation returns null; m3u URLs are used unchanged. The same
                        // value is compared below, so a local URL counts as unchanged only if it
                        // equals this form.
                        val normalizedUrl = if (p.type == "xtream") normalizeXtreamBaseUrl(p.url) ?: p.url.trimEnd('/') else p.url
                        // URL XMLTV auto-déduite : seulement pour une source Xtream.
                        val derivedEpgUrl = if (p.type == "xtream") {
                            buildXtreamXmltvUrl(normalizedUrl, p.username, p.password)
                        } else {
                            null
                        }

                        // No profile is linked to this id, so one is created with
                        // remoteProvisioned = false.
                        if (local == null) {
                            // New remote playlist added from another client.
                            sessionRepository.addProfile(
                                Profile(
                                    id = UUID.randomUUID().toString(),
                                    name = p.name,
                                    -14776091,
                                    loginType = if (p.type == "xtream") LoginType.XTREAM else LoginType.M3U,
                                    remotePlaylistId = p.id,
                                    m3uUrl = if (p.type == "m3u") normalizedUrl else null,
                                    xtreamBaseUrl = if (p.type == "xtream") normalizedUrl else null,
                                    xtreamUsername = p.username,
                                    xtreamPassword = p.password,
                                    epgUrl = derivedEpgUrl
                                ),
                                remoteProvisioned = false
                            )
                        } else {
                            // Update local profile only if it changed remotely (one-way sync).
                            // L'écart d'epgUrl est aussi un déclencheur lorsque la playlist
                            // est Xtream et que le profil n'a pas encore d'URL XMLTV.
                            val epgUrlManquante = derivedEpgUrl != null && local.epgUrl.isNullOrBlank()
                            // The URL check uses the local login type, while the copy below uses
                            // the remote type. Any difference, or a missing XMLTV URL for an
                            // Xtream playlist, overwrites name, URL, type and credentials with the
                            // remote values.
                            if (p.name != local.name ||
                                (local.loginType == LoginType.XTREAM && local.xtreamBaseUrl != normalizedUrl) ||
                                (local.loginType == LoginType.M3U && local.m3uUrl != normalizedUrl) ||
                                local.xtreamUsername != p.username ||
                                local.xtreamPassword != p.password ||
                                epgUrlManquante) {

                                // The URL field of the other type is kept from the local profile,
                                // and the derived XMLTV URL wins over the stored one.
                                val updatedProfile = local.copy(
                                    name = p.name,
                                    loginType = if (p.type == "xtream") LoginType.XTREAM else LoginType.M3U,
                                    m3uUrl = if (p.type == "m3u") normalizedUrl else local.m3uUrl,
                                    xtreamBaseUrl = if (p.type == "xtream") normalizedUrl else local.xtreamBaseUrl,
                                    xtreamUsername = p.username,
                                    xtreamPassword = p.password,
                                    // La valeur déduite l'emporte ; sinon on garde celle du profil.
                                    epgUrl = derivedEpgUrl ?: local.epgUrl
                                )
                                sessionRepository.updateProfile(updatedProfile)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // An exception ends the sync partway; deletions, links and updates already
                    // made stay in place.
                    Log.e("SupabasePlaylistRepo", "Exception syncing playlists", e)
                }
            }
        }
    }

    // Renvoie true si le serveur a confirmé la suppression ; sinon une pierre
    // tombale est posée pour que la prochaine synchronisation la rejoue.
    suspend fun deletePlaylist(playlistId: String): Boolean = withContext(Dispatchers.IO) {
        // The server is always tried first; only an unconfirmed deletion leaves a tombstone.
        val serveurContacte = pousseLaSuppression(playlistId)
        if (serveurContacte) {
            leverPierreTombale(playlistId)
        } else {
            // L'union ensembliste évite les doublons.
            poserPierreTombale(playlistId)
        }
        // True means the playlist was deleted or already absent on the server.
        serveurContacte
    }

    private suspend fun pousseLaSuppression(playlistId: String): Boolean {
        // Without a device key no request is sent and false is returned, so the deletion is
        // queued.
        val deviceKey = deviceRepository.getDeviceKey() ?: return false
        val macAddress = deviceRepository.getMacAddress()
        // With a token the header becomes "Bearer " plus the token.
        val bearer = authRepository.getAccessToken()?.let { "Bearer $it" } ?: ""

        // Any exception thrown by the call becomes a failure handled below instead of propagating.
        val resultat = runCatching {
            supabaseService.deletePlaylistFunction(
                authorization = bearer,
                apiKey = "",
                request = PlaylistDeleteFunctionRequest(
                    macAddress = macAddress,
                    deviceKey = deviceKey,
                    playlistId = playlistId
                )
            )
        }
        return resultat.fold(
            onSuccess = { response ->
                when {
                    response.isSuccessful -> true
                    // A 404 counts as done because the playlist is already absent; a tombstone for
                    // it would never clear.
                    response.code() == 404 -> {
                        Log.i("SupabasePlaylistRepo", "Playlist deja absente cote serveur")
                        true
                    }
                    else -> {
                        // Any other status returns false so the caller keeps or adds a tombstone.
                        Log.e("SupabasePlaylistRepo", "Suppression refusee (${response.code()}), mise en attente")
                        false
                    }
                }
            },
            onFailure = { e ->
                // Échec réseau : on ne prétend pas que la ressource est partie.
                Log.w("SupabasePlaylistRepo", "Serveur injoignable, suppression mise en attente", e)
                false
            }
        )
    }

    /**
     * A snapshot of pending deletions; an empty set when the key was never written.
     */
    private suspend fun pierresTombales(): Set<String> {
        return dataStore.data.first()[CLE_SUPPRESSIONS_EN_ATTENTE] ?: emptySet()
    }

    private suspend fun poserPierreTombale(playlistId: String) {
        // DataStore's edit applies the read and the write as one transaction, so concurrent adds
        // and removes do not lose entries.
        dataStore.edit { preferences ->
            val enAttente = preferences[CLE_SUPPRESSIONS_EN_ATTENTE] ?: emptySet()
            // Set union, so a deletion that fails repeatedly is stored once.
            preferences[CLE_SUPPRESSIONS_EN_ATTENTE] = enAttente + playlistId
        }
    }

    private suspend fun leverPierreTombale(playlistId: String) {
        dataStore.edit { preferences ->
            val enAttente = preferences[CLE_SUPPRESSIONS_EN_ATTENTE] ?: emptySet()
            // Removing an id that is not pending leaves the set unchanged.
            preferences[CLE_SUPPRESSIONS_EN_ATTENTE] = enAttente - playlistId
        }
    }

    /**
     * True only on an HTTP success status; false without a device key, on an error status or on an
     * exception. Local profiles are not changed here.
     */
    suspend fun updatePlaylist(
        playlistId: String,
        name: String,
        type: String,
        url: String,
        username: String?,
        password: String?
    ): Boolean = withContext(Dispatchers.IO) {
        val mac = deviceRepository.getMacAddress()
        val deviceKey = deviceRepository.getDeviceKey() ?: return@withContext false
        
        try {
            val response = supabaseService.updatePlaylistFunction(
                PlaylistUpdateFunctionRequest(
                    macAddress = mac,
                    deviceKey = deviceKey,
                    playlistId = playlistId,
                    name = name,
                    type = type,
                    url = url,
                    username = username,
                    password = password
                )
            )
            val success = response.isSuccessful
            if (!success) {
                // The error body is read only for the log.
                Log.e("SupabasePlaylistRepo", "Error updating playlist: ${response.code()} ${response.errorBody()?.string()}")
            }
            success
        } catch (e: Exception) {
            Log.e("SupabasePlaylistRepo", "Error updating playlist", e)
            false
        }

    }


    /** Au lancement : importe les types de contenu qui manquent encore à la playlist choisie. */
    suspend fun loadInitialContent(profile: Profile, onProgress: (ImportProgress) -> Unit) =
        playlistRepository.importAllCategoriesParallel(profile, forceRefresh = false, onProgress = onProgress)

    /**
     * Returns the new remote id, or null on any failure; syncPlaylists uses it to link local
     * profiles that have no remote playlist.
     */
    suspend fun addPlaylist(
        name: String,
        type: String,
        url: String,
        username: String?,
        password: String?
    ): String? = withContext(Dispatchers.IO) {
        val mac = deviceRepository.getMacAddress()
        val deviceKey = deviceRepository.getDeviceKey() ?: return@withContext null
        
        val request = PlaylistAddFunctionRequest(
            macAddress = mac,
            deviceKey = deviceKey,
            name = name,
            type = type,
            url = url,
            username = username,
            password = password
        )

        try {
            val response = supabaseService.addPlaylistFunction(request)
            if (response.isSuccessful) {
                // A successful response whose body or playlist is missing also yields null.
                return@withContext response.body()?.playlist?.id
            } else {
                Log.e("SupabasePlaylistRepo", "Error adding playlist: ${response.code()} ${response.errorBody()?.string()}")
                return@withContext null
            }
        } catch (e: Exception) {
            Log.e("SupabasePlaylistRepo", "Error adding playlist", e)
            return@withContext null
        }
    }
}

/*
 * Keeps the list of viewer profiles in step with the server, storing a JSON copy plus the active
 * profile id in the shared session DataStore. Every server request carries the device's MAC
 * address and device key. cle() throws IOException when the device has no key, which callers turn
 * into a failed Result or false. Writes go through ecrire, which rewrites the whole list in one
 * edit and drops the active id if its profile vanished. Reads go through lire, which treats
 * unreadable JSON as no profiles.
 */
package com.jalranor.powtv_mobile.data.session

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalranor.powtv_mobile.data.api.SupabaseService
import com.jalranor.powtv_mobile.data.device.DeviceRepository
import com.jalranor.powtv_mobile.data.model.ClaimProfilesRequest
import com.jalranor.powtv_mobile.data.model.DeleteProfileRequest
import com.jalranor.powtv_mobile.data.model.DeviceProfilesRequest
import com.jalranor.powtv_mobile.data.model.ProfilDistant
import com.jalranor.powtv_mobile.data.model.SaveProfileRequest
import java.io.IOException
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Profils « qui regarde » : gardés par le serveur (appareil, puis compte une fois l'appareil
 * rattaché), copiés dans le store "session" avec le profil actif (`active_user_profile_id`).
 */
@Singleton
class UserProfileRepository @Inject constructor(
    @Named("session") private val sessionDataStore: DataStore<Preferences>,
    private val supabaseService: SupabaseService,
    private val deviceRepository: DeviceRepository,
    sessionRepository: SessionRepository,
) {
    /**
     * Emits null when no id is set or the stored id matches no profile; it re-emits on every
     * change to the store, including keys written by other repositories.
     */
    val activeProfile: Flow<ProfilDistant?> = sessionDataStore.data.map { prefs ->
        lire(prefs).firstOrNull { it.id == prefs[CLE_PROFIL_ACTIF] }
    }

    suspend fun getProfiles(): List<ProfilDistant> = lire(sessionDataStore.data.first())

    suspend fun setActiveProfile(profileId: String?) {
        sessionDataStore.edit { if (profileId == null) it.remove(CLE_PROFIL_ACTIF) else it[CLE_PROFIL_ACTIF] = profileId }
    }

    /** Un profil sans code s'ouvre toujours. */
    suspend fun checkPin(profileId: String, pin: String): Boolean {
        // An unknown profile id, or a profile whose pin is null, fails the check.
        val attendu = getProfiles().firstOrNull { it.id == profileId }?.pin ?: return false
        return attendu.isEmpty() || attendu == pin
    }

    /** Crée (sans id) ou modifie le profil sur le serveur, puis dans la copie locale. */
    suspend fun saveProfile(profil: ProfilDistant): Result<ProfilDistant> = runCatching {
        val rep = supabaseService.saveProfileFunction(SaveProfileRequest(deviceRepository.getMacAddress(), cle(), profil))
        // A success without a profile, or with a null id, fails like a non-success status, so the
        // local copy is only changed after the server accepts.
        val enregistre = rep.body()?.profile?.takeIf { rep.isSuccessful && it.id != null }
            ?: throw IOException("save-profile : HTTP ${rep.code()}")
        // Replaces the entry with the same id, or appends a new one, keeping the others in order.
        ecrire { liste -> liste.filterNot { it.id == enregistre.id } + enregistre }
        enregistre
    }

    suspend fun deleteProfile(profileId: String): Boolean {
        // Network errors, and a missing device key, give false without touching local data.
        val rep = runCatching {
            supabaseService.deleteProfileFunction(DeleteProfileRequest(deviceRepository.getMacAddress(), cle(), profileId))
        }.getOrNull() ?: return false
        // 404 : déjà supprimé côté serveur.
        if (!rep.isSuccessful && rep.code() != 404) return false
        ecrire { liste -> liste.filterNot { it.id == profileId } }
        return true
    }

    /**
     * Remplace la copie locale par les profils que le serveur montre à l'appareil ; sans réponse,
     * la copie locale reste.
     */
    suspend fun sync(): Boolean {
        val rep = runCatching {
            supabaseService.getDeviceProfiles(DeviceProfilesRequest(deviceRepository.getMacAddress(), cle()))
        }.getOrNull()
        // A null body or null list counts as no answer, but an empty list from the server clears
        // every local profile.
        val profils = rep?.body()?.profiles?.takeIf { rep.isSuccessful } ?: return false
        ecrire { profils }
        return true
    }

    /** Fait passer au compte les profils créés sur l'appareil avant lui, puis synchronise. */
    suspend fun syncWithRemote(): Boolean {
        // The claim's outcome, success or failure, is ignored; only sync() decides the return
        // value.
        runCatching { supabaseService.claimProfiles(ClaimProfilesRequest(deviceRepository.getMacAddress(), cle())) }
        return sync()
    }

    private fun cle(): String = deviceRepository.getDeviceKey() ?: throw IOException("appareil non enregistré")

    /** Le profil actif qui n'existe plus est oublié. */
    private suspend fun ecrire(transformer: (List<ProfilDistant>) -> List<ProfilDistant>) {
        sessionDataStore.edit { prefs ->
            val liste = transformer(lire(prefs))
            prefs[CLE_PROFILS] = gson.toJson(liste)
            // This runs after every write, so deleting or syncing away the active profile also
            // clears the selection.
            if (liste.none { it.id == prefs[CLE_PROFIL_ACTIF] }) prefs.remove(CLE_PROFIL_ACTIF)
        }
    }

    private fun lire(prefs: Preferences): List<ProfilDistant> {
        val json = prefs[CLE_PROFILS] ?: return emptyList()
        return runCatching { gson.fromJson<List<ProfilDistant>>(json, typeListe) }.getOrNull().orEmpty()
    }

    private companion object {
        /**
         * Same store as SessionRepository, but a separate key from its playlist profiles.
         */
        val CLE_PROFILS = stringPreferencesKey("user_profiles")
        /**
         * SettingsRepository.chosenProfileId reads this key too.
         */
        val CLE_PROFIL_ACTIF = stringPreferencesKey("active_user_profile_id")
        val gson = Gson()
        val typeListe = object : TypeToken<List<ProfilDistant>>() {}.type
    }
}

package com.jalranor.powtv_mobile.data.session

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalranor.powtv_mobile.data.model.Profile
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Profils de playlist enregistrés (M3U ou Xtream) et profil actif, dans le store "session".
 * Le même store porte aussi `active_user_profile_id` (profil « qui regarde ») et les
 * suppressions de playlists en attente, écrits par d'autres dépôts.
 */
@Singleton
class SessionRepository @Inject constructor(
    @Named("session") private val dataStore: DataStore<Preferences>
) {
    // Les appelants lisent aussi bien `profiles` que `getProfiles()` : les deux formes existent.
    @get:JvmName("profilesFlow")
    val profiles: Flow<List<Profile>> = dataStore.data.map { lireProfils(it) }

    @get:JvmName("activeProfileIdFlow")
    val activeProfileId: Flow<String?> = dataStore.data.map { it[CLE_PROFIL_ACTIF] }

    @get:JvmName("activeProfileFlow")
    val activeProfile: Flow<Profile?> = dataStore.data.map { profilActif(it) }

    /** Session du profil actif ; null sans profil actif. */
    @get:JvmName("sessionFlow")
    val session: Flow<SavedSession?> = activeProfile.map { it?.versSession() }

    fun getProfiles(): Flow<List<Profile>> = profiles

    fun getActiveProfile(): Flow<Profile?> = activeProfile

    fun getActiveProfileId(): Flow<String?> = activeProfileId

    // Sans profil actif : une session dont tous les champs sont nuls.
    fun getSession(): Flow<SavedSession> =
        session.map { it ?: SavedSession(null, null, null, null, null, null) }

    suspend fun getSavedSession(): SavedSession? = session.first()

    /**
     * Ajoute le profil, ou le remplace s'il existe déjà sous le même id.
     * [remoteProvisioned] = false pour un profil venu d'une playlist distante (synchro) ;
     * la session le stocke de la même façon.
     */
    suspend fun addProfile(profile: Profile, setActive: Boolean = false, remoteProvisioned: Boolean = true) {
        dataStore.edit { prefs ->
            val liste = lireProfils(prefs).filterNot { it.id == profile.id } + profile
            prefs[CLE_PROFILS] = gson.toJson(liste)
            if (setActive) prefs[CLE_PROFIL_ACTIF] = profile.id
        }
    }

    // Sans effet si aucun profil ne porte cet id.
    suspend fun updateProfile(profile: Profile) {
        dataStore.edit { prefs ->
            val liste = lireProfils(prefs)
            if (liste.none { it.id == profile.id }) return@edit
            prefs[CLE_PROFILS] = gson.toJson(liste.map { if (it.id == profile.id) profile else it })
        }
    }

    // Supprimer le profil actif laisse la session sans profil actif.
    suspend fun deleteProfile(profileId: String) {
        dataStore.edit { prefs ->
            prefs[CLE_PROFILS] = gson.toJson(lireProfils(prefs).filterNot { it.id == profileId })
            if (prefs[CLE_PROFIL_ACTIF] == profileId) prefs.remove(CLE_PROFIL_ACTIF)
        }
    }

    suspend fun setActiveProfile(profileId: String) {
        dataStore.edit { it[CLE_PROFIL_ACTIF] = profileId }
    }

    private fun Profile.versSession() = SavedSession(
        id = id,
        loginType = loginType,
        m3uUrl = m3uUrl,
        baseUrl = xtreamBaseUrl,
        username = xtreamUsername,
        password = xtreamPassword,
        profileName = name,
        profileColor = color,
    )

    internal companion object {
        private val CLE_PROFILS = stringPreferencesKey("profiles")
        private val CLE_PROFIL_ACTIF = stringPreferencesKey("active_profile_id")
        private val gson = Gson()
        private val typeListe = object : TypeToken<List<Profile>>() {}.type

        fun lireProfils(prefs: Preferences): List<Profile> {
            val json = prefs[CLE_PROFILS] ?: return emptyList()
            // Un contenu illisible compte comme aucun profil.
            return runCatching { gson.fromJson<List<Profile>>(json, typeListe) }.getOrNull().orEmpty()
        }

        /** Profil actif lu dans un instantané du store "session". */
        fun profilActif(prefs: Preferences): Profile? {
            val id = prefs[CLE_PROFIL_ACTIF] ?: return null
            return lireProfils(prefs).firstOrNull { it.id == id }
        }
    }
}

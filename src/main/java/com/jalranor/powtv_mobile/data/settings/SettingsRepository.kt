/*
 * Exposes each app setting as a Flow read from the settings DataStore, paired with a suspend
 * setter. Each read supplies a default in code whenever the key is absent. All setters go through
 * ecrire, where a null value removes the key so the default applies again. Category filters and
 * import state use keys built from stream type and profile id, so each profile keeps its own
 * values. The chosen profiles are only read here, from the session store written by
 * SessionRepository and UserProfileRepository.
 */
package com.jalranor.powtv_mobile.data.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.session.SessionRepository
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Réglages de l'application (store "settings"). Le profil choisi au lancement se lit dans le
 * store "session" : profil de playlist actif et profil « qui regarde » (`active_user_profile_id`).
 */
@Singleton
class SettingsRepository @Inject constructor(
    @Named("settings") private val dataStore: DataStore<Preferences>,
    @Named("session") private val sessionDataStore: DataStore<Preferences>
) {
    //--- INTERFACE ---
    /** "System", "Cloudflare", "Google" ou "Quad9". */
    val dnsFournisseur: Flow<String> = dataStore.data.map { it[DNS] ?: "System" }

    /**
     * The name is stored as given; the flow falls back to "System" only when the key is absent,
     * not when the value is unknown.
     */
    suspend fun setDnsFournisseur(fournisseur: String) = ecrire(DNS, fournisseur)

    /** "home", "livetv", "movies" ou "series". */
    val defaultLaunchPage: Flow<String> = dataStore.data.map { it[PAGE_DEMARRAGE] ?: "home" }

    suspend fun setDefaultLaunchPage(page: String) = ecrire(PAGE_DEMARRAGE, page)

    fun ecranVeilleActif(): Flow<Boolean> = dataStore.data.map { it[ECRAN_VEILLE] ?: true }

    suspend fun setEcranVeilleActif(actif: Boolean) = ecrire(ECRAN_VEILLE, actif)

    val sidebarExpand: Flow<Boolean> = dataStore.data.map { it[BARRE_DEPLIEE] ?: false }

    suspend fun setSidebarExpand(depliee: Boolean) = ecrire(BARRE_DEPLIEE, depliee)

    val guideTabEnabled: Flow<Boolean> = dataStore.data.map { it[ONGLET_GUIDE] ?: true }

    suspend fun setGuideTabEnabled(actif: Boolean) = ecrire(ONGLET_GUIDE, actif)

    //--- LECTEUR ---
    /** Tampon : 0 standard, 1 grand, 2 maximal. */
    val bufferSizeMode: Flow<Int> = dataStore.data.map { it[TAMPON] ?: 0 }

    /**
     * Any Int is stored; the 0–2 range is not checked here.
     */
    suspend fun setBufferSizeMode(mode: Int) = ecrire(TAMPON, mode)

    /** Décodeur des directs et des films/séries : 0 automatique, 1 matériel, 2 logiciel. */
    val decoderModeLive: Flow<Int> = dataStore.data.map { it[MOTEUR_DIRECT] ?: 0 }

    suspend fun setDecoderModeLive(mode: Int) = ecrire(MOTEUR_DIRECT, mode)

    /**
     * A separate key from the live decoder, so live and on-demand playback can use different
     * decoders.
     */
    val decoderModeMovies: Flow<Int> = dataStore.data.map { it[MOTEUR_VOD] ?: 0 }

    suspend fun setDecoderModeMovies(mode: Int) = ecrire(MOTEUR_VOD, mode)

    val audioSoftwareDecoding: Flow<Boolean> = dataStore.data.map { it[AUDIO_LOGICIEL] ?: false }

    suspend fun setAudioSoftwareDecoding(actif: Boolean) = ecrire(AUDIO_LOGICIEL, actif)

    /** Saut de l'avance et du retour rapides, en secondes. */
    val seekStepSeconds: Flow<Int> = dataStore.data.map { it[SAUT] ?: 10 }

    /**
     * Not validated: zero or negative values are stored as given.
     */
    suspend fun setSeekStepSeconds(secondes: Int) = ecrire(SAUT, secondes)

    /** Couleur (ARGB) et taille (sp) des sous-titres. */
    val subtitleColor: Flow<Int> = dataStore.data.map { it[COULEUR_ST] ?: 0xFFFFFFFF.toInt() }

    /**
     * The default above, 0xFFFFFFFF.toInt(), is opaque white and equals -1 as a signed Int; every
     * color is kept in that signed form.
     */
    suspend fun setSubtitleColor(couleur: Int) = ecrire(COULEUR_ST, couleur)

    val subtitleSizeSp: Flow<Int> = dataStore.data.map { it[TAILLE_ST] ?: 20 }

    suspend fun setSubtitleSizeSp(taille: Int) = ecrire(TAILLE_ST, taille)

    /** Réglages du lecteur remis à leurs valeurs par défaut. */
    suspend fun resetPlayerSettings() {
        // Removing the keys rather than writing values lets each flow fall back to its default;
        // all seven player keys are cleared, and no other section is touched.
        dataStore.edit { p -> listOf(TAMPON, MOTEUR_DIRECT, MOTEUR_VOD, SAUT, COULEUR_ST, TAILLE_ST, AUDIO_LOGICIEL).forEach { p.remove(it) } }
    }

    //--- CATÉGORIES MASQUÉES / VERROUILLÉES (par type et profil) ---
    fun hiddenCategories(type: StreamType, profileId: String): Flow<Set<String>> =
        dataStore.data.map { it[cleMasquees(type, profileId)].orEmpty() }

    /**
     * An empty set is stored as an empty set, not removed; either way the flow reads an empty set.
     */
    suspend fun setHiddenCategories(type: StreamType, profileId: String, categories: Set<String>) =
        ecrire(cleMasquees(type, profileId), categories)

    fun lockedCategories(type: StreamType, profileId: String?): Flow<Set<String>> =
        dataStore.data.map { it[cleVerrouillees(type, profileId)].orEmpty() }

    suspend fun setLockedCategories(type: StreamType, profileId: String?, categories: Set<String>) =
        ecrire(cleVerrouillees(type, profileId), categories)

    /**
     * The key reads hidden_categories_<type name>_<profileId>, so each type and profile pair keeps
     * its own set.
     */
    private fun cleMasquees(type: StreamType, profileId: String) =
        stringSetPreferencesKey("hidden_categories_${type.name}_$profileId")

    /**
     * A null profile id becomes "", so it shares the key ending in "_" with a blank id.
     */
    private fun cleVerrouillees(type: StreamType, profileId: String?) =
        stringSetPreferencesKey("locked_categories_${type.name}_${profileId.orEmpty()}")

    //--- DERNIER IMPORT (par profil de playlist) ---
    suspend fun getLastImportUrl(profileId: String): String? =
        dataStore.data.first()[stringPreferencesKey("last_import_url_$profileId")]

    suspend fun setLastImportUrl(profileId: String, url: String) =
        ecrire(stringPreferencesKey("last_import_url_$profileId"), url)

    /**
     * Gives 0L when nothing has been recorded for this profile.
     */
    suspend fun getLastImportTimestamp(profileId: String): Long =
        dataStore.data.first()[longPreferencesKey("last_import_ts_$profileId")] ?: 0L

    suspend fun setLastImportTimestamp(profileId: String, timestamp: Long) =
        ecrire(longPreferencesKey("last_import_ts_$profileId"), timestamp)

    suspend fun getLastImportEtag(profileId: String): String? =
        dataStore.data.first()[stringPreferencesKey("last_import_etag_$profileId")]

    // Un ETag nul efface celui qui était mémorisé.
    suspend fun setLastImportEtag(profileId: String, etag: String?) =
        ecrire(stringPreferencesKey("last_import_etag_$profileId"), etag)

    suspend fun setInitialWarmupDone(done: Boolean) = ecrire(PRECHAUFFAGE_FAIT, done)

    //--- PREMIER LANCEMENT ---
    suspend fun isLanguageChosen(): Boolean = dataStore.data.first()[LANGUE_CHOISIE] ?: false

    suspend fun setLanguageChosen(chosen: Boolean) = ecrire(LANGUE_CHOISIE, chosen)

    // Vrai une fois la langue choisie, jusqu'à ce que le guide d'accueil soit terminé.
    fun guideAccueilAMontrer(): Flow<Boolean> = dataStore.data.map { it[GUIDE_A_MONTRER] ?: false }

    suspend fun setGuideAccueilAMontrer(aMontrer: Boolean) = ecrire(GUIDE_A_MONTRER, aMontrer)

    /**
     * True when the flag is false or absent, so an install where it was never set also counts as
     * seen.
     */
    suspend fun isGuideSeen(): Boolean = !guideAccueilAMontrer().first()

    fun firstLaunchPromptDone(): Flow<Boolean> = dataStore.data.map { it[PREMIER_CHOIX_FAIT] ?: false }

    /**
     * One-shot read of the same flag the flow exposes.
     */
    suspend fun isFirstLaunchPromptDone(): Boolean = firstLaunchPromptDone().first()

    suspend fun setFirstLaunchPromptDone(done: Boolean) = ecrire(PREMIER_CHOIX_FAIT, done)

    //--- TRAKT ---
    /** Jeton d'accès Trakt (null = non connecté) et nom du compte. */
    val traktToken: Flow<String?> = dataStore.data.map { it[TRAKT_JETON] }

    val traktUser: Flow<String?> = dataStore.data.map { it[TRAKT_UTILISATEUR] }

    suspend fun setTraktSession(jeton: String?, utilisateur: String?) {
        // Two separate edits, token first; a null for either removes that key.
        ecrire(TRAKT_JETON, jeton)
        ecrire(TRAKT_UTILISATEUR, utilisateur)
    }

    /** Scrobble de la lecture vers Trakt. */
    val traktScrobble: Flow<Boolean> = dataStore.data.map { it[TRAKT_SCROBBLE] ?: true }

    /**
     * Absent means true, so scrobbling is on until turned off.
     */
    suspend fun setTraktScrobble(actif: Boolean) = ecrire(TRAKT_SCROBBLE, actif)

    //--- PROFIL CHOISI ---
    /** Profil de playlist actif de la session. */
    suspend fun getChosenProfile(): Profile? = SessionRepository.profilActif(sessionDataStore.data.first())

    /** Profil « qui regarde » choisi, s'il y en a un. */
    suspend fun chosenProfileId(): String? =
        sessionDataStore.data.first()[PROFIL_UTILISATEUR_ACTIF]?.takeIf { it.isNotBlank() }

    /** Compte de sous-titres connecté (nom d'utilisateur) et son jeton. */
    val openSubtitlesUser: Flow<String?> = dataStore.data.map { it[OS_UTILISATEUR] }

    /**
     * Read once rather than as a Flow; null when no token is stored.
     */
    suspend fun getOpenSubtitlesToken(): String? = dataStore.data.first()[OS_JETON]

    suspend fun setOpenSubtitlesSession(utilisateur: String?, jeton: String?) {
        // As with Trakt, two edits, and a null removes that key.
        ecrire(OS_UTILISATEUR, utilisateur)
        ecrire(OS_JETON, jeton)
    }

    /**
     * A null value removes the key; otherwise it replaces the stored value in one edit. The type
     * parameter ties each value to its key's type.
     */
    private suspend fun <T> ecrire(cle: Preferences.Key<T>, valeur: T?) {
        dataStore.edit { if (valeur == null) it.remove(cle) else it[cle] = valeur }
    }

    private companion object {
        /**
         * These names are the stored identifiers; renaming one leaves existing installs reading
         * the default.
         */
        val DNS = stringPreferencesKey("dns_fournisseur")
        val PAGE_DEMARRAGE = stringPreferencesKey("default_launch_page")
        val ECRAN_VEILLE = booleanPreferencesKey("ecran_veille_actif")
        val BARRE_DEPLIEE = booleanPreferencesKey("sidebar_expand")
        val ONGLET_GUIDE = booleanPreferencesKey("guide_tab_enabled")
        val TAMPON = intPreferencesKey("buffer_size_mode")
        val MOTEUR_DIRECT = intPreferencesKey("decoder_mode_live")
        val MOTEUR_VOD = intPreferencesKey("decoder_mode_movies")
        val AUDIO_LOGICIEL = booleanPreferencesKey("audio_software_decoding")
        val SAUT = intPreferencesKey("seek_step_seconds")
        val COULEUR_ST = intPreferencesKey("subtitle_color")
        val TAILLE_ST = intPreferencesKey("subtitle_size_sp")
        val PRECHAUFFAGE_FAIT = booleanPreferencesKey("initial_warmup_done")
        val LANGUE_CHOISIE = booleanPreferencesKey("language_chosen")
        /**
         * Absent means false, so the welcome guide only shows once something sets it to true.
         */
        val GUIDE_A_MONTRER = booleanPreferencesKey("guide_accueil_a_montrer")
        val PREMIER_CHOIX_FAIT = booleanPreferencesKey("first_launch_prompt_done")
        val OS_UTILISATEUR = stringPreferencesKey("opensubtitles_user")
        val OS_JETON = stringPreferencesKey("opensubtitles_token")
        val TRAKT_JETON = stringPreferencesKey("trakt_access_token")
        val TRAKT_UTILISATEUR = stringPreferencesKey("trakt_username")
        val TRAKT_SCROBBLE = booleanPreferencesKey("trakt_scrobble")
        // Écrit par UserProfileRepository dans le store "session".
        val PROFIL_UTILISATEUR_ACTIF = stringPreferencesKey("active_user_profile_id")
    }
}

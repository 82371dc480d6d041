/*
 * Drives the sign-in and playlist screens. Device, account and licence state come from the
 * repositories, while the account's playlist list and the saved session are kept in state flows.
 * Every step of sign-in and playlist import is published as a single LoginState. Email and Google
 * sign-in both end in apresConnexion, which checks the device-linking result before reloading
 * playlists. Xtream and M3U loads first look for a matching stored profile to reuse its id. They
 * may then enter without downloading again; otherwise they import through PlaylistRepository, save
 * the profile as active, warm up the home screen and emit Success. The last load is kept as a
 * closure so reessayer can replay it.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.auth.AuthRepository
import com.jalranor.powtv_mobile.data.device.DeviceRepository
import com.jalranor.powtv_mobile.data.model.AuthUser
import com.jalranor.powtv_mobile.data.model.ImportProgress
import com.jalranor.powtv_mobile.data.model.ImportStage
import com.jalranor.powtv_mobile.data.model.LicenseCheckResponse
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.model.SupabasePlaylist
import com.jalranor.powtv_mobile.data.model.XtreamLoginResponse
import com.jalranor.powtv_mobile.data.repository.ActivateurDePlaylist
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.SupabasePlaylistRepository
import com.jalranor.powtv_mobile.data.repository.TmdbRepository
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.data.session.SavedSession
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.session.UserProfileRepository
import com.jalranor.powtv_mobile.util.AvertissementConnexions
import com.jalranor.powtv_mobile.util.connexionsSaturees
import com.jalranor.powtv_mobile.util.normalizeXtreamBaseUrl
import com.jalranor.powtv_mobile.util.buildXtreamXmltvUrl
import com.jalranor.powtv_mobile.util.texteEchecPlaylist
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Built by Hilt. The init block immediately fetches playlists and starts collecting the session,
 * so the injected repositories must be usable as soon as the ViewModel is constructed.
 */
@HiltViewModel
class LoginViewModel @Inject constructor(
    private val repository: PlaylistRepository,
    private val sessionRepository: SessionRepository,
    private val supabasePlaylistRepository: SupabasePlaylistRepository,
    private val deviceRepository: DeviceRepository,
    private val authRepository: AuthRepository,
    private val tmdbRepository: TmdbRepository,
    private val userProfileRepository: UserProfileRepository,
    private val activateur: ActivateurDePlaylist
) : ViewModel() {

    val deviceInfo = deviceRepository.deviceInfo

    /** Compte Supabase connecté (null = appareil seul, pas de compte). */
    val currentUser: StateFlow<AuthUser?> = authRepository.currentUser

    /** Licence de l'appareil. */
    val licence: StateFlow<LicenseCheckResponse?> = deviceRepository.licence

    /** Adresse MAC de l'appareil. */
    val rawMacAddress: String? = deviceRepository.macAddress

    /**
     * Several coroutines write this flow, and the last write wins. For example, a successful
     * fetchRemotePlaylists turns any Error back into Idle, which apresConnexion has to work
     * around.
     */
    private val _loginState = MutableStateFlow<LoginState>(LoginState.Idle)
    val loginState = _loginState.asStateFlow()

    /**
     * Holds the account playlists after removing duplicates by the url plus username pair. Two
     * server rows that share both show once, even with different ids.
     */
    private val _remotePlaylists = MutableStateFlow<List<SupabasePlaylist>>(emptyList())
    val remotePlaylists = _remotePlaylists.asStateFlow()

    /**
     * Mirrors sessionRepository.session for as long as viewModelScope lives; the collector started
     * in init is its only writer.
     */
    private val _savedSession = MutableStateFlow<SavedSession?>(null)
    val savedSession = _savedSession.asStateFlow()

    // Profil dont l'import vient de se terminer : sert au préchauffage de l'accueil.
    private var currentProfileIdForHome: String = ""

    // Fallback background posters
    val backgroundPosters = listOf(
        "", "", "", "", "",
        "", "", "", "", "",
        "", "", "", ""
    )

    /**
     * The playlist fetch runs first, but both launches are asynchronous, so neither flow is
     * guaranteed to be filled when construction returns.
     */
    init {
        // Charger les playlists du compte
        fetchRemotePlaylists()

        // Suivre la session enregistrée
        viewModelScope.launch {
            sessionRepository.session.collect { session ->
                _savedSession.value = session
            }
        }
    }

    /**
     * A lighter refresh than fetchRemotePlaylists. It compares only sets of ids, and it leaves the
     * current list alone when the device key is missing or the server returns null. It also never
     * touches loginState.
     */
    fun rafraichitPlaylistsSiChange() {
        viewModelScope.launch {
            if (deviceRepository.getDeviceKey() == null) return@launch
            val remote = supabasePlaylistRepository.getPlaylists() ?: return@launch
            val remoteDistinctes = remote.distinctBy { "${it.url}_${it.username}" }
            val localIds = _remotePlaylists.value.map { it.id }.toSet()
            val remoteIds = remoteDistinctes.map { it.id }.toSet()
            // Only a change in the set of ids counts. For example, local {a,b} against remote
            // {a,b,c} triggers an update, but a renamed playlist that keeps its id does not.
            if (localIds == remoteIds) return@launch
            Log.i("LoginViewModel", "Playlists du compte modifiees (${localIds.size} -> ${remoteIds.size}), synchronisation")
            _remotePlaylists.value = remoteDistinctes
            // The sync receives the full list, duplicates included. Any failure is swallowed, and
            // the displayed list is already updated by then.
            runCatching { supabasePlaylistRepository.syncPlaylists(remote) }
        }
    }

    /**
     * onDone runs on every exit path: no device key, null response, success and exception. Callers
     * that chain on it, such as apresConnexion and modifierPlaylistDistante, therefore always
     * continue.
     */
    fun fetchRemotePlaylists(onDone: (() -> Unit)? = null) {
        viewModelScope.launch {
            try {
                val deviceKey = deviceRepository.getDeviceKey()
                if (deviceKey == null) {
                    // Pas d'appareil enregistré (non connecté) → on vide la liste sans appel réseau.
                    _remotePlaylists.value = emptyList()
                    onDone?.invoke()
                    return@launch
                }

                val remote = supabasePlaylistRepository.getPlaylists()
                // A null response leaves the current list unchanged, whereas an exception empties
                // it.
                if (remote == null) {
                    onDone?.invoke()
                    return@launch
                }

                val distinctRemote = remote.distinctBy { "${it.url}_${it.username}" }
                _remotePlaylists.value = distinctRemote
                // Sync gets the list without duplicates removed. If sync throws, the catch below
                // empties the list that was just set.
                supabasePlaylistRepository.syncPlaylists(remote)

                // Toujours nettoyer l'erreur de chargement après un succès
                if (_loginState.value is LoginState.Error) _loginState.value = LoginState.Idle
                onDone?.invoke()
            } catch (e: Exception) {
                // Ignorer les erreurs réseau
                // On vide la liste pour ne pas afficher de données périmées
                _remotePlaylists.value = emptyList()
                onDone?.invoke()
            }
        }
    }

    /**
     * The failure text is fixed and ignores the real cause. The Google path shows the exception's
     * message instead.
     */
    fun loginWithEmail(email: String, pass: String) {
        viewModelScope.launch {
            _loginState.value = LoginState.Loading("Connexion à POWTV...")
            apresConnexion(authRepository.loginWithEmail(email, pass), "Identifiants incorrects")
        }
    }

    /** Connexion avec un ID token Google. */
    fun loginWithGoogle(idToken: String, nonce: String) {
        viewModelScope.launch {
            _loginState.value = LoginState.Loading("Connexion à POWTV...")
            val resultat = authRepository.loginWithGoogle(idToken, nonce)
            apresConnexion(resultat, resultat.exceptionOrNull()?.message ?: "Connexion Google impossible")
        }
    }

    /** Connexion Google indisponible : affiche [message]. */
    fun googleIndisponible(message: String) {
        // Runs synchronously, without a coroutine, so the error is visible as soon as this
        // returns.
        _loginState.value = LoginState.Error(message)
    }

    /** Suite commune aux deux modes de connexion : le résultat de la liaison de
     *  l'appareil (refus du propriétaire, limite atteinte) prime sur le succès. */
    private fun apresConnexion(resultat: Result<*>, messageEchec: String) {
        // A successful login is only final once the linking result is checked. A null
        // dernierRattachement means no linking result was recorded and is treated as success.
        if (resultat.isSuccess) {
            val liaison = authRepository.dernierRattachement.value
            if (liaison != null && liaison !is AuthRepository.ResultatLiaison.Succes) {
                val erreur = when (liaison) {
                    is AuthRepository.ResultatLiaison.LimiteAppareils ->
                        LoginState.Error("Compte plein (5 appareils)", com.jalranor.powtv_mobile.core.R.string.compte_limite_appareils)
                    is AuthRepository.ResultatLiaison.Echec ->
                        LoginState.Error("Erreur liaison: ${liaison.message}")
                    // RefuseParProprietaire is matched as an object, not with is, unlike the two
                    // other cases.
                    AuthRepository.ResultatLiaison.RefuseParProprietaire ->
                        LoginState.Error("Erreur liaison: appareil retiré du compte depuis le site")
                    else -> LoginState.Error("Erreur liaison: Erreur inconnue")
                }
                _loginState.value = erreur
                // The limit error is set again in onDone because a successful fetch resets any
                // Error to Idle. Without this, the device-limit message would disappear as soon as
                // the playlists arrive.
                if (liaison is AuthRepository.ResultatLiaison.LimiteAppareils) {
                    fetchRemotePlaylists { _loginState.value = erreur }
                }
                return
            }
            // fetchRemotePlaylists launches its own coroutine, so Idle is set here before the list
            // arrives.
            fetchRemotePlaylists()
            _loginState.value = LoginState.Idle
        } else {
            _loginState.value = LoginState.Error(messageEchec)
        }
    }

    fun logoutEmail() {
        // Logout happens before the profile sync and the refetch are started. The refetch then
        // clears the list without a network call if no device key remains.
        authRepository.logout()
        // Resynchroniser le profil utilisateur avec le serveur.
        viewModelScope.launch {
            runCatching { userProfileRepository.syncWithRemote() }
        }
        // Recharger la liste des playlists
        fetchRemotePlaylists()
    }

    /**
     * Loading is shown before validation, so a validation failure replaces it with Error. Only
     * Xtream URLs are normalized; M3U URLs are stored as entered. A null result from addPlaylist
     * counts as failure.
     */
    fun addRemotePlaylist(name: String, type: String, url: String, username: String?, password: String?) {
        viewModelScope.launch {
            _loginState.value = LoginState.Loading(
                "Ajout de la playlist…",
                import = ImportProgress("Ajout de la playlist…")
            )
            if (name.isBlank() || url.isBlank()) {
                _loginState.value = LoginState.Error("Nom et URL requis")
                return@launch
            }
            // Xtream needs both a username and a password; other types accept null credentials.
            if (type == "xtream" && (username.isNullOrBlank() || password.isNullOrBlank())) {
                _loginState.value = LoginState.Error("Utilisateur et mot de passe requis pour Xtream")
                return@launch
            }

            // Normaliser l'URL Xtream comme au login
            val normalizedUrl = if (type == "xtream") {
                normalizeXtreamBaseUrl(url) ?: url.trimEnd(*charArrayOf())
            } else url

            val result = supabasePlaylistRepository.addPlaylist(name, type, normalizedUrl, username, password)
            if (result != null) {
                fetchRemotePlaylists()
                _loginState.value = LoginState.Idle
            } else {
                _loginState.value = LoginState.Error("Erreur lors de l'ajout de la playlist")
            }
        }
    }

    /**
     * On a successful server delete, each local profile whose remotePlaylistId equals id is
     * removed together with its stored data. Profiles without that link stay.
     */
    fun deleteRemotePlaylist(id: String) {
        viewModelScope.launch {
            _loginState.value = LoginState.Loading("Suppression...")
            val result = supabasePlaylistRepository.deletePlaylist(id)
            if (result) {
                // Supprimer aussi tous les profils locaux liés à cette playlist Supabase
                val allProfiles = sessionRepository.profiles.first()
                allProfiles.filter { it.remotePlaylistId == id }.forEach { linkedProfile ->
                    sessionRepository.deleteProfile(linkedProfile.id)
                    repository.clearProfileData(linkedProfile.id)
                }
                fetchRemotePlaylists()
                _loginState.value = LoginState.Idle
            } else {
                _loginState.value = LoginState.Error("Erreur lors de la suppression")
            }
        }
    }

    // Dernière tentative de chargement (pour le bouton « Réessayer »).
    private var derniereTentative: (() -> Unit)? = null

    /**
     * Every call, including one made through reessayer, records itself as derniereTentative before
     * launching, with all arguments captured.
     */
    fun loginXtream(
        url: String,
        username: String,
        pass: String,
        profileName: String,
        profileColor: Int,
        remotePlaylistId: String? = null,
        reutiliserSiChargee: Boolean = false
    ) {
        // Bouton « Réessayer » : rejoue exactement cette tentative.
        derniereTentative = {
            loginXtream(url, username, pass, profileName, profileColor, remotePlaylistId, reutiliserSiChargee)
        }
        viewModelScope.launch {
            _loginState.value = LoginState.Loading(
                "Connexion…",
                0.01f,
                ImportProgress("Connexion…", 0.01f, ImportStage.CONNECTING)
            )
            // The normalized URL is used for matching and is stored in the profile, while
            // repository.loginXtream receives the URL as typed.
            val normalizedUrlStr = normalizeXtreamBaseUrl(url) ?: url.trimEnd(*charArrayOf())
            // Chercher d'abord un profil existant par credentials (éviter doublon)
            val existingProfile = sessionRepository.profiles.first().firstOrNull { p ->
                val pUrl = normalizeXtreamBaseUrl(p.xtreamBaseUrl ?: "") ?: p.xtreamBaseUrl?.trimEnd(*charArrayOf())
                // The password is not compared. A changed password therefore reuses the same
                // profile id, and the new password is saved over the old one.
                p.loginType == LoginType.XTREAM && pUrl == normalizedUrlStr &&
                    p.xtreamUsername == username
            }

            // Réutiliser l'id du profil existant, sinon un nouvel UUID.
            val profileId = existingProfile?.id
                ?: UUID.randomUUID().toString()

            // Read later by prepareHome; a load started after this one overwrites it.
            currentProfileIdForHome = profileId

            // Reconnexion à une playlist déjà chargée : si rien ne manque en
            // base, on entre sans re-téléchargement ; sinon on recharge.
            if (reutiliserSiChargee && existingProfile != null) {
                // The copy keeps the stored color and the showLive/showVod/showSeries flags;
                // profileColor is not applied on this path.
                val entre = existingProfile.copy(
                    name = profileName,
                    remotePlaylistId = remotePlaylistId ?: existingProfile.remotePlaylistId,
                    xtreamBaseUrl = normalizedUrlStr,
                    xtreamUsername = username,
                    xtreamPassword = pass
                )
                // true means the profile was activated and Success already emitted; false falls
                // through to a full import.
                if (entrerSansRecharger(entre)) return@launch
            }

            // Each progress report from the import is republished as Loading, so the overlay
            // follows the repository's stages and percentages.
            repository.loginXtream(url, username, pass, profileId, importIfStale = true) { prog ->
                _loginState.value = LoginState.Loading(prog.message, prog.progress, prog)
            }
                .onSuccess { loginResponse ->
                    val xmltvUrl = buildXmltvUrl(normalizedUrlStr, username, pass)

                    // The profile is rebuilt from scratch, so fields not passed here take the
                    // constructor's defaults rather than the existing profile's values.
                    val finalProfile = Profile(
                        id = profileId,
                        name = profileName,
                        color = profileColor,
                        loginType = LoginType.XTREAM,
                        remotePlaylistId = remotePlaylistId,
                        xtreamBaseUrl = normalizedUrlStr,
                        xtreamUsername = username,
                        xtreamPassword = pass,
                        epgUrl = xmltvUrl,
                        lastUpdate = System.currentTimeMillis()
                    )
                    // Enregistrer le profil actif, puis préparer l'accueil
                    // sous l'overlay avant de fermer l'écran.
                    sessionRepository.addProfile(finalProfile, setActive = true)
                    // The connection warning is set before the home warm-up, so it is already in
                    // place when Success is emitted.
                    avertirSiConnexionsSaturees(loginResponse)
                    prepareHome()
                    _loginState.value = LoginState.Success
                }
                .onFailure { err ->
                    _loginState.value = erreurChargement(err, remotePlaylistId)
                }
        }
    }

    /**
     * Pré-chauffe l'accueil du profil importé sous l'overlay, avec une étape
     * explicite. Best-effort : une erreur n'empêche jamais d'entrer.
     */
    private suspend fun prepareHome() {
        // Progress jumps to 0.97 with the PREPARING_HOME stage. Any failure of the warm-up is
        // swallowed, and callers emit Success right after.
        _loginState.value = LoginState.Loading(
            "",
            progress = 0.97f,
            import = ImportProgress("", 0.97f, ImportStage.PREPARING_HOME)
        )
        runCatching { activateur.prechaufferApresImport(currentProfileIdForHome) }
    }

    /**
     * Entre directement avec un profil existant si sa playlist est déjà
     * complète en base (aucun type coché manquant).
     * false = le chargement doit se faire (playlist incomplète ou
     * vérification impossible).
     */
    private suspend fun entrerSansRecharger(profil: Profile): Boolean {
        // A thrown exception or a null result both return false, so any doubt leads to a full
        // reload rather than entering with possibly incomplete data.
        val manquants = runCatching {
            repository.missingTypesForProfile(profil.id, profil.showLive, profil.showVod, profil.showSeries)
        }.getOrNull() ?: return false // doute (table injoignable...) → laisser charger
        // Example: VOD is enabled on the profile but no VOD content is stored, so the list is
        // non-empty and the playlist is downloaded again.
        if (manquants.isNotEmpty()) return false
        Log.i("LoginViewModel", "playlist deja chargee : pas de re-telechargement")
        sessionRepository.addProfile(profil, setActive = true)
        prepareHome()
        _loginState.value = LoginState.Success
        return true
    }

    /** « Réessayer » : rejoue la dernière tentative de chargement. */
    fun reessayer() {
        // Before any Xtream or M3U load, derniereTentative is null and this does nothing.
        derniereTentative?.invoke()
    }

    /** Carte d'erreur : message traduit + flag « Réessayer » (tentative la plus
     *  récente = celle-ci). [remotePlaylistId] lie l'échec à la playlist déjà
     *  ajoutée côté Supabase. */
    private fun erreurChargement(err: Throwable, remotePlaylistId: String?) = LoginState.Error(
        message = err.message ?: "",
        messageRes = texteEchecPlaylist(err),
        retryable = derniereTentative != null,
        remotePlaylistId = remotePlaylistId
    )

    /** Signale quand le fournisseur Xtream a atteint son nombre maximal de connexions. */
    private fun avertirSiConnexionsSaturees(reponse: XtreamLoginResponse) {
        // A missing userInfo passes two nulls to connexionsSaturees. The result goes into
        // AvertissementConnexions.etat, a shared state outside this ViewModel.
        val infos = reponse.userInfo
        AvertissementConnexions.etat.value = connexionsSaturees(infos?.active_cons, infos?.max_connections)
    }

    /**
     * Modifie une playlist déjà liée au compte : vérifie le nom, l'URL et
     * (pour Xtream) les accès, met à jour la ligne côté serveur, rafraîchit
     * la liste puis recharge la playlist via loginXtream/loadM3U.
     */
    fun modifierPlaylistDistante(
        id: String,
        name: String,
        type: String,
        url: String,
        username: String?,
        password: String?
    ) {
        // The three checks before the server update all emit the same resource-based error with an
        // empty message.
        viewModelScope.launch {
            _loginState.value = LoginState.Loading("", progress = null, import = ImportProgress(""))
            if (name.isBlank() || url.isBlank()) {
                _loginState.value = LoginState.Error("", com.jalranor.powtv_mobile.core.R.string.playlist_modif_echec)
                return@launch
            }
            if (type == "xtream" && (username.isNullOrBlank() || password.isNullOrBlank())) {
                _loginState.value = LoginState.Error("", com.jalranor.powtv_mobile.core.R.string.playlist_modif_echec)
                return@launch
            }
            // The URL is trimmed before normalization, unlike in addRemotePlaylist.
            val urlPropre = url.trim()
            val nouvelleUrl = if (type == "xtream") {
                normalizeXtreamBaseUrl(urlPropre) ?: urlPropre.trimEnd(*charArrayOf())
            } else urlPropre
            val nouveauNom = name.trim()
            // The username is trimmed and the password is sent as given; both become null for any
            // type other than xtream.
            val updated = supabasePlaylistRepository.updatePlaylist(
                playlistId = id,
                name = nouveauNom,
                type = type,
                url = nouvelleUrl,
                username = username?.trim().takeIf { type == "xtream" },
                password = password.takeIf { type == "xtream" }
            )
            if (!updated) {
                _loginState.value = LoginState.Error("", com.jalranor.powtv_mobile.core.R.string.playlist_modif_echec)
                return@launch
            }
            // Côté serveur OK : rafraîchit la liste, puis recharge via le
            // chemin d'import habituel.
            fetchRemotePlaylists {
                // The reload always downloads again, because reutiliserSiChargee stays false, and
                // uses fixed colors. Profile matching goes by URL and username, so a changed URL
                // or username produces a new profile id.
                if (type == "xtream") {
                    loginXtream(nouvelleUrl, username?.trim() ?: "", password ?: "", nouveauNom,
                        android.graphics.Color.BLUE, remotePlaylistId = id)
                } else {
                    loadM3U(nouvelleUrl, nouveauNom, android.graphics.Color.GREEN, remotePlaylistId = id)
                }
            }
        }
    }

    /**
     * Records itself for reessayer first. If the link is turned into Xtream, loginXtream then
     * replaces that record with its own call.
     */
    fun loadM3U(
        url: String,
        profileName: String,
        profileColor: Int,
        remotePlaylistId: String? = null,
        reutiliserSiChargee: Boolean = false
    ) {
        derniereTentative = {
            loadM3U(url, profileName, profileColor, remotePlaylistId, reutiliserSiChargee)
        }
        viewModelScope.launch {
            // Essayer de convertir si c'est une URL IPTV avec user/pass
            val xtream = tryConvertToXtream(url)
            // An M3U link carrying both username and password is handled entirely by loginXtream,
            // with the same name, color, remote id and reuse flag.
            if (xtream != null) {
                val (xUrl, xUser, xPass) = xtream
                loginXtream(xUrl, xUser, xPass, profileName, profileColor, remotePlaylistId, reutiliserSiChargee)
                return@launch
            }

            _loginState.value = LoginState.Loading(
                "Téléchargement de la playlist…",
                0.01f,
                ImportProgress("Téléchargement de la playlist…", 0.01f, ImportStage.DOWNLOADING)
            )
            // Matches stored M3U profiles by URL only.
            val existingProfile = sessionRepository.profiles.first().firstOrNull { p ->
                p.loginType == LoginType.M3U &&
                    p.m3uUrl?.trimEnd(*charArrayOf()) == url.trimEnd(*charArrayOf())
            }
            // Réutiliser l'id du profil existant, sinon un nouvel UUID.
            val profileId = existingProfile?.id
                ?: UUID.randomUUID().toString()

            currentProfileIdForHome = profileId

            // On the M3U path, the copy only updates the name and remote id.
            if (reutiliserSiChargee && existingProfile != null) {
                val entre = existingProfile.copy(
                    name = profileName,
                    remotePlaylistId = remotePlaylistId ?: existingProfile.remotePlaylistId
                )
                if (entrerSansRecharger(entre)) return@launch
            }

            // The import is called without the importIfStale option used on the Xtream path.
            repository.loadM3U(url, profileId) { prog ->
                _loginState.value = LoginState.Loading(prog.message, prog.progress, prog)
            }
                .onSuccess {
                    // No epgUrl is set here, unlike Xtream profiles, whose XMLTV address is built
                    // from the credentials.
                    val finalProfile = Profile(
                        id = profileId,
                        name = profileName,
                        color = profileColor,
                        loginType = LoginType.M3U,
                        remotePlaylistId = remotePlaylistId,
                        m3uUrl = url,
                        lastUpdate = System.currentTimeMillis()
                    )
                    sessionRepository.addProfile(finalProfile, setActive = true)
                    prepareHome()
                    _loginState.value = LoginState.Success
                }
                .onFailure { err -> _loginState.value = erreurChargement(err, remotePlaylistId) }
        }
    }

    private fun tryConvertToXtream(url: String): Triple<String, String, String>? {
        return try {
            val parsed = Uri.parse(url)
            val username = parsed.getQueryParameter("username")
            val password = parsed.getQueryParameter("password")
            if (!username.isNullOrBlank() && !password.isNullOrBlank()) {
                val portStr = if (parsed.port != -1) ":${parsed.port}" else ""
                Triple("${parsed.scheme}://${parsed.host}$portStr", username, password)
            } else null
        } catch (e: Exception) { null }
    }

    private fun buildXmltvUrl(baseUrl: String, username: String, password: String): String {
        // Repli si l'URL XMLTV ne peut pas être construite.
        return buildXtreamXmltvUrl(baseUrl, username, password)
            ?: "${baseUrl.trimEnd('/')}/xmltv.php?username=$username&password=$password"
    }
}

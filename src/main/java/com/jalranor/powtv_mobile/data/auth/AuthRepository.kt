/*
 * Keeps the signed-in account on the device. It calls the auth endpoints through SupabaseService,
 * saves tokens and the user as JSON in private preferences, and publishes the user in a StateFlow.
 * Sign-up, email login and Google login all go through connexion, then ouvrirSession, which saves
 * the session with enregistrer and then calls lierAppareil. lierAppareil needs the device key from
 * DeviceRepository and, when linking succeeds, triggers the profile sync. Every linking outcome is
 * published in dernierRattachement, and refreshSession logs the user out when the server rejects
 * the refresh token with a 4xx.
 */
package com.jalranor.powtv_mobile.data.auth

import android.content.Context
import com.google.gson.Gson
import com.jalranor.powtv_mobile.data.api.SupabaseService
import com.jalranor.powtv_mobile.data.device.DeviceRepository
import com.jalranor.powtv_mobile.data.model.AuthRequest
import com.jalranor.powtv_mobile.data.model.AuthResponse
import com.jalranor.powtv_mobile.data.model.AuthUser
import com.jalranor.powtv_mobile.data.model.IdTokenRequest
import com.jalranor.powtv_mobile.data.model.LinkDeviceRequest
import com.jalranor.powtv_mobile.data.model.LinkDeviceResponse
import com.jalranor.powtv_mobile.data.model.PasswordResetRequest
import com.jalranor.powtv_mobile.data.model.RefreshRequest
import com.jalranor.powtv_mobile.data.session.UserProfileRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.Response

/**
 * Compte de l'utilisateur (auth/v1) : connexion, jetons, session. Après chaque connexion,
 * l'appareil est rattaché au compte (link-device) et l'issue est publiée dans [dernierRattachement].
 */
@Singleton
class AuthRepository @Inject constructor(
    private val supabaseService: SupabaseService,
    private val deviceRepository: DeviceRepository,
    private val userProfileRepository: UserProfileRepository,
    @ApplicationContext context: Context,
) {
    /**
     * lierAppareil returns this result instead of throwing, so a login succeeds even when linking
     * does not.
     */
    sealed class ResultatLiaison {
        object Succes : ResultatLiaison()
        /** Compte plein (5 appareils). */
        object LimiteAppareils : ResultatLiaison()
        /** Appareil retiré du compte depuis le site. */
        object RefuseParProprietaire : ResultatLiaison()
        /**
         * The message is the server's error code, an HTTP status text, an IOException message
         * (possibly null) or a local reason.
         */
        data class Echec(val message: String?) : ResultatLiaison()
    }

    /**
     * The "compte" preferences hold the access token, the refresh token and the user JSON, under
     * the keys in the companion object.
     */
    private val prefs = context.getSharedPreferences("compte", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * The stored user is restored at construction, so after a restart currentUser is non-null
     * until logout.
     */
    private val _currentUser = MutableStateFlow(
        prefs.getString(CLE_UTILISATEUR, null)?.let { gson.fromJson(it, AuthUser::class.java) }
    )
    // Les appelants lisent aussi bien la propriété que get…() : les deux formes existent.
    @get:JvmName("currentUserFlow")
    val currentUser: StateFlow<AuthUser?> = _currentUser.asStateFlow()

    private val _dernierRattachement = MutableStateFlow<ResultatLiaison?>(null)
    /**
     * Without the JvmName, the property getters would compile to getCurrentUser and
     * getDernierRattachement and clash with the functions of the same name below.
     */
    @get:JvmName("dernierRattachementFlow")
    val dernierRattachement: StateFlow<ResultatLiaison?> = _dernierRattachement.asStateFlow()

    fun getCurrentUser(): StateFlow<AuthUser?> = currentUser

    fun getDernierRattachement(): StateFlow<ResultatLiaison?> = dernierRattachement

    /**
     * The token is read from preferences on each call, so a refresh or logout shows up at once.
     */
    fun getAccessToken(): String? = prefs.getString(CLE_JETON, null)

    suspend fun signUpWithEmail(email: String, password: String): Result<AuthUser> =
        connexion { supabaseService.signUpWithEmail(CLE_API, AuthRequest(email, password)) }

    suspend fun loginWithEmail(email: String, password: String): Result<AuthUser> =
        connexion { supabaseService.loginWithEmail(CLE_API, AuthRequest(email, password)) }

    suspend fun loginWithGoogle(idToken: String, nonce: String): Result<AuthUser> =
        connexion { supabaseService.loginWithIdToken(CLE_API, IdTokenRequest("google", idToken, nonce)) }

    /**
     * A non-2xx reply becomes an IOException carrying the server's error, which runCatching turns
     * into a failed Result.
     */
    suspend fun requestPasswordReset(email: String): Result<Unit> = runCatching {
        val rep = supabaseService.requestPasswordReset(CLE_API, PasswordResetRequest(email))
        if (!rep.isSuccessful) throw IOException(erreur(rep))
    }

    /** Nouveaux jetons ; un jeton de rafraîchissement refusé ferme la session. */
    suspend fun refreshSession(): Result<AuthUser> = runCatching {
        // With no stored refresh token, it fails without any network call.
        val jeton = prefs.getString(CLE_RAFRAICHISSEMENT, null) ?: throw IOException("aucune session")
        val rep = supabaseService.refreshSession(CLE_API, RefreshRequest(jeton))
        // Any 4xx reply ends the local session before the failure is raised on the next line.
        if (rep.code() in 400..499) logout()
        enregistrer(rep.body()?.takeIf { rep.isSuccessful } ?: throw IOException(erreur(rep)))
    }

    /**
     * Ouvre une session reçue d'ailleurs (appairage : la session du compte qui a validé le code)
     * et rattache l'appareil.
     */
    suspend fun ouvrirSession(session: AuthResponse): AuthUser = enregistrer(session).also { lierAppareil() }

    /**
     * The missing user and the missing token both throw before apply(), so a partial session is
     * never written.
     */
    private fun enregistrer(session: AuthResponse): AuthUser {
        val user = session.user ?: throw IOException("session sans utilisateur")
        prefs.edit()
            .putString(CLE_JETON, session.accessToken ?: throw IOException("session sans jeton"))
            .putString(CLE_RAFRAICHISSEMENT, session.refreshToken)
            .putString(CLE_UTILISATEUR, gson.toJson(user))
            .apply()
        _currentUser.value = user
        return user
    }

    /**
     * Rattache l'appareil au compte connecté ; rattaché, il fait passer ses profils au compte et
     * reçoit ceux du compte.
     */
    suspend fun lierAppareil(): ResultatLiaison {
        // Linking needs both an access token and the server-assigned device key, and a missing one
        // gives Echec without a request.
        val jeton = getAccessToken()
        val cle = deviceRepository.getDeviceKey()
        val resultat = if (jeton == null || cle == null) {
            ResultatLiaison.Echec(if (jeton == null) "aucune session" else "appareil non enregistré")
        } else try {
            // The bearer token authorizes the request, and the body identifies the device by its
            // MAC-format id and its key.
            val rep = supabaseService.linkDevice("Bearer $jeton", CLE_API, LinkDeviceRequest(deviceRepository.getMacAddress(), cle))
            // A success needs both a 2xx reply and success == true in the body. Otherwise the
            // error code picks the case, for example "device_limit" gives LimiteAppareils.
            if (rep.isSuccessful && rep.body()?.success == true) ResultatLiaison.Succes
            else when (val e = erreur(rep)) {
                "device_limit" -> ResultatLiaison.LimiteAppareils
                "removed_by_owner" -> ResultatLiaison.RefuseParProprietaire
                else -> ResultatLiaison.Echec(e)
            }
        } catch (e: IOException) {
            // Only IOException is caught here, and any other exception propagates to the caller.
            ResultatLiaison.Echec(e.message)
        }
        // Every outcome is published, failures included. Only Succes starts the profile sync with
        // the account.
        _dernierRattachement.value = resultat
        if (resultat == ResultatLiaison.Succes) userProfileRepository.syncWithRemote()
        return resultat
    }

    /** Ferme la session sur l'appareil ; il reste rattaché au compte. */
    fun logout() {
        // Only the session keys are removed, and the device key kept by DeviceRepository stays in
        // place.
        prefs.edit().remove(CLE_JETON).remove(CLE_RAFRAICHISSEMENT).remove(CLE_UTILISATEUR).apply()
        _currentUser.value = null
    }

    /**
     * Shared by the three login calls: a successful body opens the session and links the device. A
     * failed reply, or a session with no user or token, gives a failed Result.
     */
    private suspend fun connexion(appel: suspend () -> Response<AuthResponse>): Result<AuthUser> = runCatching {
        val rep = appel()
        ouvrirSession(rep.body()?.takeIf { rep.isSuccessful } ?: throw IOException(erreur(rep)))
    }

    /** Message {"error": …} d'une réponse en échec. */
    private fun erreur(rep: Response<*>): String =
        runCatching { gson.fromJson(rep.errorBody()?.string(), LinkDeviceResponse::class.java)?.error }.getOrNull()
            ?: "HTTP ${rep.code()}"

    /**
     * Renaming these preference keys would make stored sessions unreadable after an update.
     */
    private companion object {
        // Clé publique du backend : vide ici.
        const val CLE_API = ""
        const val CLE_JETON = "access_token"
        const val CLE_RAFRAICHISSEMENT = "refresh_token"
        const val CLE_UTILISATEUR = "user"
    }
}

package com.jalranor.powtv_mobile.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import java.io.EOFException
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/*
 * Classification et messages d'erreur des écrans client M3U/Xtream.
 */

private val CAUSES_RESEAU = setOf(
    CauseEchecPlaylist.SERVEUR_INTROUVABLE,
    CauseEchecPlaylist.SERVEUR_MUET,
    CauseEchecPlaylist.INCONNUE,
)

/** Mappe un code HTTP d'erreur. */
fun causeDepuisCodeHttp(code: Int): CauseEchecPlaylist = when (code) {
    401, 403 -> CauseEchecPlaylist.IDENTIFIANTS_REFUSES
    404, 405, 410 -> CauseEchecPlaylist.PAS_UNE_PLAYLIST
    in 500..599 -> CauseEchecPlaylist.SERVEUR_MUET
    else -> CauseEchecPlaylist.INCONNUE
}

/**
 * Lit le `user_info` d'un compte Xtream et renvoie la raison pour laquelle le compte ne
 * fonctionne pas, ou null s'il est valide. `auth` vaut 0 si le compte n'autorise pas la
 * connexion, `status` vaut Expired/Banned/Disabled s'il est expiré, suspendu ou désactivé.
 */
fun causeDepuisCompteXtream(auth: String?, status: String?): CauseEchecPlaylist? {
    // " 0 " counts as refused, and a null auth does not. Checked before status, so a refused login
    // wins over an expired one.
    if (auth?.trim() == "0") return CauseEchecPlaylist.IDENTIFIANTS_REFUSES
    // Status is matched without regard to case; a null or any other status means the account is
    // valid.
    return when (status?.trim()?.lowercase()) {
        "banned", "expired", "disabled" -> CauseEchecPlaylist.ABONNEMENT_EXPIRE
        else -> null
    }
}

/**
 * Classe une erreur technique selon la cause. Si l'appareil n'a pas d'internet et que
 * l'erreur brute pointe le réseau, on préfère [CauseEchecPlaylist.PAS_INTERNET] à un faux
 * "serveur injoignable". Les causes identifiées (bon serveur mais mauvais identifiants,
 * pas une playlist…) sont conservées quoi qu'il en soit.
 */
fun classerEchecPlaylist(
    erreur: Throwable?,
    internetDisponible: Boolean = true,
): CauseEchecPlaylist {
    val brute = causeBrute(erreur)
    // Only network-type causes become PAS_INTERNET when offline. Refused credentials or a
    // non-playlist reply are kept, since a server did answer. INCONNUE is in the set, so an
    // unclassified error while offline also reads as no internet.
    if (!internetDisponible && brute in CAUSES_RESEAU) return CauseEchecPlaylist.PAS_INTERNET
    return brute
}

private fun causeBrute(erreur: Throwable?): CauseEchecPlaylist {
    // Parcourt au plus 8 niveaux de la chaîne des causes.
    var courant: Throwable? = erreur
    // At most 8 levels are read, so a cyclic or very deep cause chain ends as INCONNUE instead of
    // looping.
    repeat(8) {
        if (courant == null) return CauseEchecPlaylist.INCONNUE
        // Branch order matters: UnknownHostException, the timeout, connect and SSL exceptions,
        // EOFException and MalformedJsonException are all IOExceptions, so they must stay above
        // the IOException branch or they would become SERVEUR_MUET.
        when (val e = courant) {
            is EchecPlaylistException -> return e.raison
            is UnknownHostException -> return CauseEchecPlaylist.SERVEUR_INTROUVABLE
            is SocketTimeoutException,
            is ConnectException,
            is NoRouteToHostException,
            is SSLException,
            -> return CauseEchecPlaylist.SERVEUR_MUET
            is IllegalArgumentException -> {
                // Message d'URL mal formée (scheme / host / port).
                val m = e.message?.lowercase().orEmpty()
                // An IllegalArgumentException without these words is not classified here; the walk
                // moves on to its cause.
                if ("url" in m || "scheme" in m || "host" in m || "port" in m) {
                    return CauseEchecPlaylist.ADRESSE_INVALIDE
                }
            }
            is JsonParseException -> return CauseEchecPlaylist.PAS_UNE_PLAYLIST
            // Gson attendait un objet ou un tableau JSON.
            is IllegalStateException ->
                if ("BEGIN_OBJECT" in e.message.orEmpty() ||
                    "BEGIN_ARRAY" in e.message.orEmpty()
                ) {
                    // Any other IllegalStateException message also falls through to its cause.
                    return CauseEchecPlaylist.PAS_UNE_PLAYLIST
                }
            is EOFException,
            is MalformedJsonException,
            -> return CauseEchecPlaylist.PAS_UNE_PLAYLIST
            is IOException -> return CauseEchecPlaylist.SERVEUR_MUET
            else -> Unit
        }
        courant = courant.cause
    }
    return CauseEchecPlaylist.INCONNUE
}

/** L'appareil a-t-il un réseau actif avec accès internet ? */
fun internetDisponible(context: Context): Boolean {
    return try {
        // With no ConnectivityManager, assume online so server causes are kept.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
        val reseau = cm.activeNetwork ?: return false
        cm.getNetworkCapabilities(reseau)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (e: Exception) {
        true // En cas de doute, on n'alarme pas à tort.
    }
}

/** Ramène n'importe quelle erreur à une [EchecPlaylistException] affichable. */
fun versEchecPlaylist(erreur: Throwable, context: Context): EchecPlaylistException =
    erreur as? EchecPlaylistException
        ?: EchecPlaylistException(
            raison = classerEchecPlaylist(erreur, internetDisponible(context)),
            detail = erreur.message,
            cause = erreur,
        )

/** Le texte affichable d'une erreur technique. */
fun texteEchecPlaylist(erreur: Throwable?): Int =
    ((erreur as? EchecPlaylistException)?.raison ?: classerEchecPlaylist(erreur))
        .texte

/**
 * Lit le `user_info` d'un compte Xtream et renvoie (actives, maximum) si le nombre de
 * connexions est atteint, sinon null.
 */
fun connexionsSaturees(actives: String?, maximum: String?): Pair<Int, Int>? {
    val a = actives?.trim()?.toIntOrNull() ?: return null
    val m = maximum?.trim()?.toIntOrNull() ?: return null
    // A maximum of 0 or less gives null. Example: "2" and "2" give (2, 2); "3" and "0" give null.
    return if (m > 0 && a >= m) a to m else null
}

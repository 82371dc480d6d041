@file:JvmName("ProfileKt")

package com.jalranor.powtv_mobile.data.model

import java.net.URLDecoder

/**
 * Extrait les identifiants Xtream (username, password) des paramètres d'une URL.
 *
 * Retourne null si l'URL ne contient pas username ET password non vides,
 * ou si la racine serveur obtenue est vide.
 */
fun identifiantsXtreamDepuisGetPhp(url: String?): IdentifiantsXtream? {
    if (url.isNullOrBlank()) return null
    val urlNettoyee = url.trim()
    if (!urlNettoyee.substringBefore('?').endsWith("get.php", ignoreCase = true)) return null

    val queryString = urlNettoyee.substringAfter('?', "")
    if (queryString.isBlank()) return null

    val parametres = queryString.split('&')
        .mapNotNull { paire ->
            val indexEgal = paire.indexOf('=')
            if (indexEgal <= 0) null
            else {
                val cle = paire.substring(0, indexEgal).trim().lowercase()
                val valeur = paire.substring(indexEgal + 1)
                    .let { encoded ->
                        runCatching { encoded.decodeUrlComponent() }.getOrDefault(encoded)
                    }
                cle to valeur
            }
        }
        .toMap()

    val username = parametres["username"]?.takeIf { it.isNotBlank() } ?: return null
    val password = parametres["password"]?.takeIf { it.isNotBlank() } ?: return null

    // Racine serveur = partie avant '?' privée de ses 7 derniers caractères.
    val serverUrl = urlNettoyee.substringBefore('?').dropLast(7).trimEnd('/')

    if (serverUrl.isBlank()) return null

    return IdentifiantsXtream(serverUrl, username, password)
}

private fun String.decodeUrlComponent(): String =
    URLDecoder.decode(this, "UTF-8")

/** Longueur maximale du nom d'une playlist (caractères). */
const val MAX_PLAYLIST_NAME = 28

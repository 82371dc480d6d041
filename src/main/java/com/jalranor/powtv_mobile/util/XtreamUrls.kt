package com.jalranor.powtv_mobile.util

import java.net.URI
import java.net.URLEncoder

/**
 * Racine d'un panneau Xtream (`http(s)://hôte[:port]`) à partir d'une adresse saisie ou d'une
 * URL get.php / player_api.php ; null si l'adresse n'est pas lisible.
 */
fun normalizeXtreamBaseUrl(url: String): String? {
    val brute = url.trim().let { if ("://" in it) it else "http://$it" }
    val uri = runCatching { URI(brute) }.getOrNull() ?: return null
    val hote = uri.host?.takeIf { it.isNotBlank() } ?: return null
    val schema = uri.scheme?.lowercase()?.takeIf { it == "http" || it == "https" } ?: return null
    val port = if (uri.port > 0) ":${uri.port}" else ""
    return "$schema://$hote$port"
}

/** URL XMLTV d'un compte Xtream, ou null sans identifiants. */
fun buildXtreamXmltvUrl(baseUrl: String, username: String?, password: String?): String? {
    if (username.isNullOrBlank() || password.isNullOrBlank()) return null
    val u = URLEncoder.encode(username, "UTF-8")
    val p = URLEncoder.encode(password, "UTF-8")
    return "${baseUrl.trimEnd('/')}/xmltv.php?username=$u&password=$p"
}

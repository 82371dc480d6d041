package com.jalranor.powtv_mobile.data.network

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Réglage unique des serveurs joints par l'app. Quand la propriété système [PROPRIETE] donne une
 * adresse (ex. `http://127.0.0.1:8080`), elle remplace le schéma, l'hôte et le port de chaque
 * adresse de service (backend, TMDB, Trakt, OpenSubtitles, sport) ; le chemin est gardé.
 */
object ServeurDeBase {
    const val PROPRIETE = "powtv.serveur"

    fun adresse(url: String): String {
        val serveur = System.getProperty(PROPRIETE)?.toHttpUrlOrNull() ?: return url
        return url.toHttpUrl().newBuilder()
            .scheme(serveur.scheme).host(serveur.host).port(serveur.port)
            .build().toString()
    }
}

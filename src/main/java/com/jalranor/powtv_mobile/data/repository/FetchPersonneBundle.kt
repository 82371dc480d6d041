/*
 * Builds a person's profile and their combined movie and TV credits, requesting both in parallel
 * within one coroutine scope. A failed or empty profile response throws, while failed credits just
 * yield an empty list.
 */
package com.jalranor.powtv_mobile.data.repository

import com.jalranor.powtv_mobile.data.model.TmdbPersonneBundle
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun fetchPersonneBundle(
    repository: TmdbRepository,
    personId: Int,
    apiKey: String,
    lang: String,
): TmdbPersonneBundle = coroutineScope {
    val ficheDeferred = async { repository.api.getPersonne(personId, apiKey, lang) }
    val creditsDeferred = async { repository.api.getCreditsPersonne(personId, apiKey, lang) }

    val fichResp = ficheDeferred.await()
    if (!fichResp.isSuccessful || fichResp.body() == null) error("TMDB person error: ${fichResp.code()}")
    var fiche = fichResp.body()!!

    // Fall back to the English biography when the localized one is empty
    if (fiche.biographie.isNullOrBlank() && lang != "en-US") {
        // This extra request runs sequentially, and any exception is swallowed so the localized
        // profile is kept.
        val enBio = runCatching { repository.api.getPersonne(personId, apiKey, "en-US").body()?.biographie }.getOrNull()
        if (!enBio.isNullOrBlank()) fiche = fiche.copy(biographie = enBio)
    }

    val creditsResp = creditsDeferred.await()
    val credits = creditsResp.body()

    val acteur = credits?.roles ?: emptyList()
    val realisateur = (credits?.postes ?: emptyList())
        .filter { it.poste == "Director" || it.poste == "Creator" }

    // Sorting by popularity first (null counts as 0.0) lets distinctBy keep each title's most
    // popular entry, so a film someone both acted in and directed appears once; at most 150 are
    // kept.
    val combines = (acteur + realisateur)
        .filter { it.media == "movie" || it.media == "tv" }
        .sortedByDescending { it.popularite ?: 0.0 }
        .distinctBy { "${it.media}-${it.id}" }
        .take(150)

    TmdbPersonneBundle(fiche, combines)
}

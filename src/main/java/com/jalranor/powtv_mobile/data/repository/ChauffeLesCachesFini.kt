/*
 * Fetches four TMDB lists concurrently, merges them into movies and series, logs a timed step,
 * then pre-resolves playlist matches for the profile and logs again.
 */
package com.jalranor.powtv_mobile.data.repository

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Charge les listes TMDB (tendances + populaires, films & séries)
 * puis pré-résout les correspondances.
 */
suspend fun ActivateurDePlaylist.chauffeLesCachesFini(profileId: String, t0: Long) = coroutineScope {
    val dFt = async { filmsTendanceTmdb() }
    val dFp = async { filmsPopulairesTmdb() }
    val dSt = async { seriesTendanceTmdb() }
    val dSp = async { seriesPopulairesTmdb() }
    // All four fetches start before any await, so they overlap; a failed or null result adds an
    // empty list.
    val movies = (dFt.await().getOrNull().orEmpty()) + (dFp.await().getOrNull().orEmpty())
    val series = (dSt.await().getOrNull().orEmpty()) + (dSp.await().getOrNull().orEmpty())
    chauffeLesCachesEtape(t0, "listes TMDB recues (${movies.size} films, ${series.size} series)")
    prechaufferCorrespondances(profileId, movies, series)
    chauffeLesCachesEtape(t0, "correspondances TMDB resolues")
}

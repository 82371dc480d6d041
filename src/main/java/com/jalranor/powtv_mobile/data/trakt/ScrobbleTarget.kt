package com.jalranor.powtv_mobile.data.trakt

/**
 * Que se esta reproduciendo.
 */
sealed class ScrobbleTarget {
    /** Pelicula. tmdbId es el id de la pelicula. */
    data class Movie(val tmdbId: Int) : ScrobbleTarget()

    /**
     * Episodio de una serie. showTmdbId es el id de la serie (no del
     * episodio).
     */
    data class Episode(
        val showTmdbId: Int,
        val season: Int,
        val number: Int,
    ) : ScrobbleTarget()
}

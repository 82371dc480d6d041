package com.jalranor.powtv_mobile.data.trakt

/** Respuesta de sync/last_activities. */
data class TraktLastActivities(
    val movies: TraktActivityMovies? = null,
    val episodes: TraktActivityEpisodes? = null,
    val shows: TraktActivityShows? = null,
)

package com.jalranor.powtv_mobile.data.trakt

/** Cuerpo de sync/history, sync/watchlist, sync/ratings (y /remove). */
data class TraktSyncBody(
    val movies: List<TraktMedia>? = null,
    val shows: List<TraktMedia>? = null,
)

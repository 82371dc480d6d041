package com.jalranor.powtv_mobile.data.trakt

/**
 * Entrada de historial, watchlist, playback o visto (seasons), y cuerpo / respuesta de un scrobble
 * (action: start, pause o scrobble). progress en %.
 */
data class TraktItem(
    val type: String? = null,
    val action: String? = null,
    val progress: Float? = null,
    val movie: TraktMedia? = null,
    val show: TraktMedia? = null,
    val episode: TraktEpisode? = null,
    val seasons: List<TraktSeason>? = null,
)

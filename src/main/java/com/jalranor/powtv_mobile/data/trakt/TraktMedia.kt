package com.jalranor.powtv_mobile.data.trakt

/** Pelicula o serie ; seasons solo para episodios de una serie. */
data class TraktMedia(
    val ids: TraktIds = TraktIds(),
    val seasons: List<TraktSeason>? = null,
)

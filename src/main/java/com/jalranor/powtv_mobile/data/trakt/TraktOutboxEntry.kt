package com.jalranor.powtv_mobile.data.trakt

/** Escritura pendiente ; season y number solo para un episodio. */
data class TraktOutboxEntry(
    val action: TraktOutboxAction,
    val tmdbId: Int,
    val isMovie: Boolean,
    val season: Int? = null,
    val number: Int? = null,
)

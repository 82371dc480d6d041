package com.jalranor.powtv_mobile.data.trakt

/** season es null dentro de una [TraktSeason]. */
data class TraktEpisode(
    val season: Int? = null,
    val number: Int = 0,
)

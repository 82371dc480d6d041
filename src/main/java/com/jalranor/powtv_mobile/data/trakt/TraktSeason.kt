package com.jalranor.powtv_mobile.data.trakt

data class TraktSeason(
    val number: Int = 0,
    val episodes: List<TraktEpisode>? = null,
)

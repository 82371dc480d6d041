package com.jalranor.powtv_mobile.data.trakt

/** Ids de un contenido ; solo se usa el de TMDB. */
data class TraktIds(val tmdb: Int? = null)

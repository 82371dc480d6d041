package com.jalranor.powtv_mobile.data.model

/** Films de la même saga et recommandations TMDB pour un film. */
data class TmdbSuggestionsFilm(
    val saga: List<TmdbMovie>,
    val recommandations: List<TmdbMovie>,
)

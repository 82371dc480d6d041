package com.jalranor.powtv_mobile.data.model

/** Un résultat de recherche TMDB, film ou série : seul son id sert à retrouver les sources. */
interface TmdbResultDto {
    val id: Int
}

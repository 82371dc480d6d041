package com.jalranor.powtv_mobile.data.repository

import com.jalranor.powtv_mobile.data.model.TmdbPersonneBundle

/** Fiche et crédits d'une personne, gardés dans le cache TMDB. */
internal suspend fun loadPersonneBundle(
    lang: String,
    repository: TmdbRepository,
    personId: Int,
    apiKey: String,
): TmdbPersonneBundle =
    repository.enCache("personne_$personId", PersonneTypeToken(), lang) {
        fetchPersonneBundle(repository, personId, apiKey, lang)
    }

/*
 * Gson shapes for TMDB response bodies: pages, credits, images, translations, person credits,
 * movie suggestions, and movie, season and episode details. Every list field is nullable, so a
 * missing key reads as null rather than an empty list, and callers must handle both.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

/** Corps des réponses TMDB qui enveloppent une liste. */
data class TmdbPage<T>(
    @SerializedName("results") val results: List<T>? = null,
)

/**
 * Cast list of a title's credits response; crew entries are not read.
 */
data class TmdbCredits(
    @SerializedName("cast") val cast: List<TmdbCastMember>? = null,
)

/**
 * Logo list of an images response; other image kinds are not read.
 */
data class TmdbImages(
    @SerializedName("logos") val logos: List<TmdbImage>? = null,
)

/**
 * Translations response wrapping a list of per-language entries.
 */
data class TmdbTranslations(
    @SerializedName("translations") val translations: List<TmdbTranslation>? = null,
)

/**
 * One translation: its ISO 639-1 language code and the translated data.
 */
data class TmdbTranslation(
    @SerializedName("iso_639_1") val iso6391: String? = null,
    @SerializedName("data") val data: TmdbTranslationData? = null,
)

/** Titre traduit : `title` pour un film, `name` pour une série. */
data class TmdbTranslationData(
    @SerializedName("title") val title: String? = null,
    @SerializedName("name") val name: String? = null,
)

/** Crédits combinés d'une personne : rôles (cast) et postes (crew). */
data class TmdbCreditsPersonne(
    @SerializedName("cast") val roles: List<TmdbCreditPersonne>? = null,
    @SerializedName("crew") val postes: List<TmdbCreditPersonne>? = null,
)

/** Fiche d'un film avec sa collection et ses recommandations (append_to_response). */
data class TmdbFilmSuggestions(
    @SerializedName("belongs_to_collection") val collection: TmdbCollectionRef? = null,
    @SerializedName("recommendations") val recommandations: TmdbPage<TmdbMovie>? = null,
)

/**
 * Movie details: synopsis, vote average and runtime in minutes.
 */
data class TmdbMovieDetails(
    @SerializedName("id") val id: Int,
    @SerializedName("overview") val overview: String? = null,
    @SerializedName("vote_average") val voteAverage: Double? = null,
    @SerializedName("runtime") val runtime: Int? = null,
)

/**
 * One season's details, with its number, name and episode list.
 */
data class TmdbSeasonDetails(
    @SerializedName("season_number") val seasonNumber: Int? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("episodes") val episodes: List<TmdbEpisode>? = null,
)

/**
 * One episode of a TMDB season; still_path is the path of the episode image.
 */
data class TmdbEpisode(
    @SerializedName("episode_number") val episodeNumber: Int? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("overview") val overview: String? = null,
    @SerializedName("still_path") val stillPath: String? = null,
    @SerializedName("runtime") val runtime: Int? = null,
)

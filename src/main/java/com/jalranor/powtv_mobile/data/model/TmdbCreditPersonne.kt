/*
 * Gson model of one credit in a person's filmography that mixes movie and TV fields; the derived
 * getters use the media type to pick the matching title, original title and date fields.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class TmdbCreditPersonne(
    @SerializedName("id") val id: Int,
    @SerializedName("media_type") val media: String? = null,
    @SerializedName("title") val titre: String? = null,
    @SerializedName("name") val nom: String? = null,
    @SerializedName("original_title") val titreOriginal: String? = null,
    @SerializedName("original_name") val nomOriginal: String? = null,
    @SerializedName("release_date") val sortie: String? = null,
    @SerializedName("first_air_date") val premiereDiffusion: String? = null,
    @SerializedName("poster_path") val affiche: String? = null,
    @SerializedName("backdrop_path") val fond: String? = null,
    @SerializedName("popularity") val popularite: Double? = null,
    @SerializedName("vote_count") val votes: Int? = null,
    @SerializedName("vote_average") val note: Double? = null,
    @SerializedName("character") val personnage: String? = null,
    @SerializedName("job") val poste: String? = null,
    @SerializedName("genre_ids") val genres: List<Int>? = null,
    @SerializedName("episode_count") val episodes: Int? = null,
    @SerializedName("order") val ordre: Int? = null
) {
    /**
     * Any media value other than "tv", including null, is treated as a film.
     */
    val serie: Boolean get() = media == "tv"
    /**
     * Blank names count as missing, so a series with an empty name yields null rather than falling
     * back to titre.
     */
    val libelle: String? get() = if (serie) nom?.takeIf { it.isNotBlank() } else titre?.takeIf { it.isNotBlank() }
    val original: String? get() = if (serie) nomOriginal?.takeIf { it.isNotBlank() } else titreOriginal?.takeIf { it.isNotBlank() }
    /**
     * Keeps the first four characters of the date, so "2019-05-03" gives 2019, while a null, empty
     * or non-numeric date gives null.
     */
    val annee: Int? get() = (if (serie) premiereDiffusion else sortie)?.take(4)?.toIntOrNull()
}

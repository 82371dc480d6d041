package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

/** Fiche d'une personne TMDB. */
data class TmdbPersonne(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val nom: String? = null,
    @SerializedName("profile_path") val photo: String? = null,
    @SerializedName("biography") val biographie: String? = null,
    @SerializedName("birthday") val naissance: String? = null,
    @SerializedName("deathday") val deces: String? = null,
    @SerializedName("place_of_birth") val lieuNaissance: String? = null,
    @SerializedName("known_for_department") val metier: String? = null,
)

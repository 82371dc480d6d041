package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

/** Qui détient une licence à vie : le compte, l'appareil, ou personne. */
enum class ProprietaireLicence {
    @SerializedName("compte") COMPTE,
    @SerializedName("appareil") APPAREIL,
    @SerializedName("aucune") AUCUNE,
}

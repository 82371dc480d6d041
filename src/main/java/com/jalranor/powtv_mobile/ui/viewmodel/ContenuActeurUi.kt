package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.model.StreamType

/** Un contenu simplifié de la filmographie d'un acteur. */
data class ContenuActeurUi(
    val localId: Int,
    val type: StreamType,
    val titre: String,
    val annee: Int?,
    val role: String?,
    val posterUrl: String?,
    val backdropUrl: String?,
    val note: Double?,
)

package com.jalranor.powtv_mobile.data.direct

import com.jalranor.powtv_mobile.data.model.PlaylistItem

// Une chaîne associée au titre du programme diffusé à l'instant.
data class DirectMaintenant(
    val chaine: PlaylistItem,
    val titre: String,       // Titre du programme en cours
    val debut: Long,         // Début du programme
    val fin: Long            // Fin du programme
)

package com.jalranor.powtv_mobile.tv.ui.screens.bienvenue

/** Libellés du guide. */
data class LibellesGuide(
    val google: String,
    val quiRegarde: String,
    val nouvellePlaylist: String,
    val ajouter: String,
    val connecte: String,
    // Lus par les illustrations sans page TV (compte, tableau de bord).
    val nom: String = "",
    val courriel: String = "",
    val compte: String = "",
    val chaines: String = "",
)

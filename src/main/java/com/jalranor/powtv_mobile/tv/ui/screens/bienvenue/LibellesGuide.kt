package com.jalranor.powtv_mobile.tv.ui.screens.bienvenue

/** Libellés du guide. */
data class LibellesGuide(
    val google: String,
    val quiRegarde: String,
    val nouvellePlaylist: String,
    val ajouter: String,
    val connecte: String,
)

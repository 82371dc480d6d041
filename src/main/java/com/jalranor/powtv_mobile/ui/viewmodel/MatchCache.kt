package com.jalranor.powtv_mobile.ui.viewmodel

/** Rangée TMDB déjà rapprochée, valable pour un profil et une langue. */
data class MatchCache<T>(
    val items: List<T>,
    val profileId: String,
    val timestamp: Long,
    val lang: String,
)

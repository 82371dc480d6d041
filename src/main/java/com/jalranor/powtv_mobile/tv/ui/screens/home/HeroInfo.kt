package com.jalranor.powtv_mobile.tv.ui.screens.home

import com.jalranor.powtv_mobile.data.model.PlaylistItem

/**
 * Contenu du héros de l'accueil pour la carte sous le focus. [isBackendCached] : données TMDB
 * (tendances, à la une) ; les noms de lecture (title, overview…) sont ceux de l'écran.
 */
data class HeroInfo(
    val name: String,
    val year: String?,
    val plot: String?,
    val rating: Double?,
    val logoUrl: String?,
    val imageUrl: String?,
    val isMovie: Boolean,
    val isBackendCached: Boolean,
    val findTmdbId: Int?,
    val playlistItem: PlaylistItem,
    val genreIds: List<Int> = emptyList(),
) {
    val title: String get() = name
    val overview: String? get() = plot
    val vote: Double? get() = rating
    val backdropUrl: String? get() = imageUrl
    val tmdbId: Int? get() = findTmdbId
    val item: PlaylistItem get() = playlistItem
    val isTmdb: Boolean get() = isBackendCached
}

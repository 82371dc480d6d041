package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.TmdbMovie

/** Film TMDB (tendances, à la une) rapproché d'une entrée de la playlist. */
data class MatchedTmdbMovie(
    val tmdbMovie: TmdbMovie,
    val playlistItem: PlaylistItem,
    val transparentLogoUrl: String? = null,
) {
    val localId: Int get() = playlistItem.localId
}

package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.TmdbTv

/** Série TMDB (tendances, à la une) rapprochée d'une entrée de la playlist. */
data class MatchedTmdbTv(
    val tmdbTv: TmdbTv,
    val playlistItem: PlaylistItem,
    val transparentLogoUrl: String? = null,
) {
    val localId: Int get() = playlistItem.localId
}

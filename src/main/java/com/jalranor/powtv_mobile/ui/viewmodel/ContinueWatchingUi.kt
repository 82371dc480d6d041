package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.playback.PlaybackProgress

/** Un titre à reprendre : le contenu + sa position de lecture + (séries) l'épisode. */
data class ContinueWatchingUi(
    val item: PlaylistItem,
    val progress: PlaybackProgress,
    val saison: Int? = null,
    val episode: Int? = null,
)

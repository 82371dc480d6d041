package com.jalranor.powtv_mobile.data.playback

// Position de lecture d'un contenu (ou d'un épisode de série) pour un profil.
data class PlaybackProgress(
    val localId: Int,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAtMs: Long,
    val seriesId: String? = null,
    val episodeId: Int? = null,
    val watched: Boolean = false
)

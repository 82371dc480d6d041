package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.playback.PlaybackProgress

/**
 * There are no defaults, so both fields must be passed; playlistId may be null.
 */
data class EtatReprises(
    val playlistId: String?,
    val reprises: List<PlaybackProgress>,
)

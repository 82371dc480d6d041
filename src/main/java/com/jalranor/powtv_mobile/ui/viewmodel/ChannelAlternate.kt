package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.model.PlaylistItem

/** La même chaîne dans une autre source : autre playlist ou autre liste M3U du profil. */
data class ChannelAlternate(
    val item: PlaylistItem,
    val sourceName: String,
)

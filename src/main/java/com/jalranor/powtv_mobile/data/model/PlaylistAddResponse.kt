/*
 * Reply to a playlist addition; playlist stays null when the body lacks it.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class PlaylistAddResponse(
    @SerializedName("playlist") val playlist: SupabasePlaylist? = null,
)

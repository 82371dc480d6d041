/*
 * Gson reply with the device's status and its playlists, an empty list when playlists is absent.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class DevicePlaylistsResponse(
    @SerializedName("device_status") val deviceStatus: String? = null,
    @SerializedName("playlists") val playlists: List<SupabasePlaylist> = emptyList(),
)

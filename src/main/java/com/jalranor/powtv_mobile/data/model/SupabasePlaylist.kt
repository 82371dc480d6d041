package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

/**
 * Playlist déclarée côté serveur : [type] vaut "xtream", ou "m3u" pour une liste M3U.
 */
data class SupabasePlaylist(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("type") val type: String = "",
    @SerializedName("url") val url: String = "",
    @SerializedName("username") val username: String? = null,
    @SerializedName("password") val password: String? = null,
)

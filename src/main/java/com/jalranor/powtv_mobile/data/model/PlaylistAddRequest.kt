package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

/**
 * Ligne insérée dans la table playlists (rest/v1) ; le compte vient du jeton.
 */
data class PlaylistAddRequest(
    @SerializedName("name") val name: String,
    @SerializedName("type") val type: String,
    @SerializedName("url") val url: String,
    @SerializedName("username") val username: String? = null,
    @SerializedName("password") val password: String? = null,
)

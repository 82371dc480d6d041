package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

/**
 * Profil « qui regarde » tel que le serveur le garde.
 */
data class ProfilDistant(
    @SerializedName("id") val id: String? = null,
    @SerializedName("name") val name: String = "",
    @SerializedName("avatar_key") val avatarKey: String? = null,
    @SerializedName("color") val color: Int? = null,
    @SerializedName("pin") val pin: String? = null,
    @SerializedName("playlist_ids") val playlistIds: List<String> = emptyList(),
)

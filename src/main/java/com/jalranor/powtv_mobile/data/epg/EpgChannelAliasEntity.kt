package com.jalranor.powtv_mobile.data.epg

import androidx.room.Entity

// Nom de chaîne normalisé → identifiant de chaîne du guide, par profil.
@Entity(
    tableName = "epg_channel_alias",
    primaryKeys = ["profileId", "normalizedName"]
)
data class EpgChannelAliasEntity(
    val profileId: String,
    val normalizedName: String,
    val channelId: String
)

package com.jalranor.powtv_mobile.data.epg

import androidx.room.Entity

// Programme du guide d'un profil ; une chaîne n'a qu'un programme par heure de début.
@Entity(
    tableName = "epg_programme",
    primaryKeys = ["profileId", "channelId", "start"]
)
data class EpgProgramEntity(
    val profileId: String,
    val channelId: String,
    val title: String,
    val subTitle: String? = null,
    val description: String? = null,
    val start: Long,
    val stop: Long
)

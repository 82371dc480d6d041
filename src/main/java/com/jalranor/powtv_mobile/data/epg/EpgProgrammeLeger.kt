package com.jalranor.powtv_mobile.data.epg

// Projection légère d'un programme : chaîne, libellés et créneau horaire.
data class EpgProgrammeLeger(
    val channelId: String,
    val title: String,
    val subTitle: String?,
    val description: String?,
    val start: Long,
    val stop: Long
)

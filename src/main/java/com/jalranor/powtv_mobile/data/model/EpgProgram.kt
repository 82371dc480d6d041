package com.jalranor.powtv_mobile.data.model

/** Un programme du guide pour une chaîne ; [start] et [stop] en millisecondes epoch. */
data class EpgProgram(
    val channelId: String,
    val title: String,
    val description: String? = null,
    val start: Long,
    val stop: Long,
)

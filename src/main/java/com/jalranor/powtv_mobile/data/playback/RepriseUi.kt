package com.jalranor.powtv_mobile.data.playback

/** Informations de reprise : saison, épisode et temps restant (ms). */
data class RepriseUi(
    val saison: Int? = null,
    val episode: Int? = null,
    val restantMs: Long = 0L,
)

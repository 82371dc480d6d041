package com.jalranor.powtv_mobile.data.model

/** Liste M3U supplémentaire d'un profil ; [name] sert d'étiquette de source. */
data class M3uSource(
    val url: String,
    val name: String? = null,
)

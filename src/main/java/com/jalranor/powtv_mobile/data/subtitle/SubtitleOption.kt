package com.jalranor.powtv_mobile.data.subtitle

/**
 * Una opcion de subtitulo, sin campos opcionales.
 */
data class SubtitleOption(
    val fileId: Long,
    val language: String,
    val release: String,
    val downloadCount: Int,
    val hearingImpaired: Boolean,
    val aiTranslated: Boolean,
)

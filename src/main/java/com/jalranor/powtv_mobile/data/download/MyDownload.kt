package com.jalranor.powtv_mobile.data.download

/** Film ou épisode enregistré pour la lecture hors ligne ; [progress] en pourcentage. */
data class MyDownload(
    val videoId: String?,
    val title: String,
    val filePath: String,
    val progress: Int = 0,
    val isComplete: Boolean = false,
)

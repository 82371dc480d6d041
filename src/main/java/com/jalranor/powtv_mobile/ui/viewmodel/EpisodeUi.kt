package com.jalranor.powtv_mobile.ui.viewmodel

// Épisode d'une série ; emr = position de reprise (ms), progress = part vue (0..1)
data class EpisodeUi(val id: Int, val season: Int, val episodeNum: Int?, val title: String, val containerExtension: String?, val imageUrl: String?, val watched: Boolean = false, val progress: Float = 0f, val emr: Long = 0L)

package com.jalranor.powtv_mobile.data.repository

import com.jalranor.powtv_mobile.data.model.XtreamEpisode

// Episodes without a number go last
internal fun List<XtreamEpisode>.sortedByEpisodeNum(): List<XtreamEpisode> =
    sortedBy { it.episodeNum ?: Int.MAX_VALUE }

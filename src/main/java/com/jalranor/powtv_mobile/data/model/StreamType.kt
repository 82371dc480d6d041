package com.jalranor.powtv_mobile.data.model

/** Nature d'un élément du catalogue. */
enum class StreamType { LIVE, MOVIE, SERIES }

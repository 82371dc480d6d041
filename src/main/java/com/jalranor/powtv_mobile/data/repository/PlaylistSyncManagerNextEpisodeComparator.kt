package com.jalranor.powtv_mobile.data.repository

// Orders (number, value) pairs by their number
internal fun <T> List<Pair<Int, T>>.sortedByFirst(): List<Pair<Int, T>> =
    sortedBy { it.first }

/*
 * Orders movies by their release date text, ascending.
 */
package com.jalranor.powtv_mobile.data.repository

import com.jalranor.powtv_mobile.data.model.TmdbMovie

// Missing or blank release dates sort last.
class ReleaseDateComparator : Comparator<TmdbMovie> {
    override fun compare(left: TmdbMovie, right: TmdbMovie): Int {
        val leftDate = left.releaseDate?.takeIf { it.isNotBlank() } ?: "9999"
        val rightDate = right.releaseDate?.takeIf { it.isNotBlank() } ?: "9999"
        // Plain string comparison: for yyyy-MM-dd text, 2019-05-01 sorts before 2021-01-10, and
        // 9999 sorts after any such date.
        return leftDate.compareTo(rightDate)
    }
}

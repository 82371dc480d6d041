package com.jalranor.powtv_mobile.data.playback

/**
 * Description d'un changement de l'état de lecture d'une portée.
 */
sealed class ChangementLecture {
    /** Portée touchée. */
    abstract val scopeId: String

    /** Une entrée de progression a été écrite/mise à jour. */
    data class Ecrit(
        override val scopeId: String,
        val entree: PlaybackProgress,
    ) : ChangementLecture()

    /** Une portée a été vidée. */
    data class Vide(
        override val scopeId: String,
        val aMs: Long,
    ) : ChangementLecture()

    /** Une ou plusieurs entrées d'une portée ont été retirées. */
    data class Retire(
        override val scopeId: String,
        val entrees: List<PlaybackProgress>,
        val aMs: Long,
    ) : ChangementLecture()
}

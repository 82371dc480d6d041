package com.jalranor.powtv_mobile.data.model

/** Étape d'un import de playlist, dans l'ordre où elles se suivent. */
enum class ImportStage {
    CONNECTING,
    FETCHING_CATEGORIES,
    DOWNLOADING,
    READING,
    IMPORTING,
    FINALIZING,
    BACKGROUND,
    PREPARING,
    PREPARING_HOME,
    FINISHED,
}

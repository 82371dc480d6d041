package com.jalranor.powtv_mobile.data.model

/**
 * Avancement d'un import : [progress] entre 0 et 1 (null = indéterminé), [count] éléments lus
 * pour le type [streamType].
 */
data class ImportProgress(
    val message: String,
    val progress: Float? = null,
    val stage: ImportStage = ImportStage.IMPORTING,
    val streamType: StreamType? = null,
    val count: Int = 0,
)

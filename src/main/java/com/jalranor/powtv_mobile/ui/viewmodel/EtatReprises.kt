/*
 * Pairs a playlist id with its resume entries so that state updates can be compared by what is
 * shown.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.playback.PlaybackProgress

/**
 * memesReprises is order-sensitive and compares only localId, position and duration.
 */
data class EtatReprises(
    val playlistId: String?,
    val reprises: List<PlaybackProgress>,
)

/**
 * Compare le contenu visible des reprises, pas seulement leur nombre.
 */
fun memesReprises(
    ancien: EtatReprises,
    nouveau: EtatReprises,
): Boolean = ancien.playlistId == nouveau.playlistId &&
    ancien.reprises.size == nouveau.reprises.size &&
    ancien.reprises.zip(nouveau.reprises).all { (avant, apres) ->
        avant.localId == apres.localId &&
            avant.positionMs == apres.positionMs &&
            avant.durationMs == apres.durationMs
    }

package com.jalranor.powtv_mobile.ui.viewmodel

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

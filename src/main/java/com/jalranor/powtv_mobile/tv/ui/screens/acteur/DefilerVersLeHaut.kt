package com.jalranor.powtv_mobile.tv.ui.screens.acteur

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

/** Fait défiler vers le haut de 220 px. */
private suspend fun defilerVersLeHaut(defilement: ScrollState) {
    // A negative delta scrolls up, and the scroll stops at offset 0.
    defilement.animateScrollBy(-220f)
}

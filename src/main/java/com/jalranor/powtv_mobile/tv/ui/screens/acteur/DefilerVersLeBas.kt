package com.jalranor.powtv_mobile.tv.ui.screens.acteur

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

/** Fait défiler vers le bas de 220 px. */
private suspend fun defilerVersLeBas(defilement: ScrollState) {
    // A positive delta scrolls down. The scroll stops at the end of the content, and the call
    // suspends until the animation ends.
    defilement.animateScrollBy(220f)
}

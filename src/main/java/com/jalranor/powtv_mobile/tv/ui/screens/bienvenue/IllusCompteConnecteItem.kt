/*
 * Shows PastilleConnecte inside an animated-visibility scope and passes it only the connecte label
 * from LibellesGuide.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.bienvenue

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

@Composable
internal fun AnimatedVisibilityScope.IllusCompteConnecteItem(
    guide: LibellesGuide,
) {
    PastilleConnecte(guide.connecte)
}

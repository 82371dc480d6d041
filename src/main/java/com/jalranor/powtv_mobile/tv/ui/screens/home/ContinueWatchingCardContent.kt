/*
 * Builds one resume-watching card from a ContinueWatchingUi entry and hands the whole entry, not
 * just its item, back to lancerReprise on click.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.jalranor.powtv_mobile.ui.viewmodel.ContinueWatchingUi

/** Contenu d'une carte « Continuer à regarder » (image paysage + titre + sous-titre de reprise + progression ; clic = reprise). */
@Composable
internal fun ContinueWatchingCardContent(
    ui: ContinueWatchingUi,
    landscapeCardWidth: Dp,
    lancerReprise: (ContinueWatchingUi) -> Unit,
) {
    // A blank or null backdrop falls back to the logo, giving null if both are unusable; progress
    // is null when durationMs is zero or less, otherwise for example 30000 of 120000 ms gives
    // 0.25.
    TvLandscapeCard(
        title       = ui.item.name,
        imageUrl    = ui.item.backdropUrl?.takeIf { it.isNotBlank() }
            ?: ui.item.logoUrl?.takeIf { it.isNotBlank() },
        width       = landscapeCardWidth,
        subtitle    = sousTitreReprise(ui),
        progress    = ui.progress.takeIf { it.durationMs > 0 }
            ?.let { it.positionMs.toFloat() / it.durationMs },
        onClick     = { lancerReprise(ui) },
    )
}

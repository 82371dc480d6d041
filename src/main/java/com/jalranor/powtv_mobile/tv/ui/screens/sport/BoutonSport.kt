/*
 * Groups one sport-screen button's label, TV button style, icon and click action.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.sport

import androidx.compose.ui.graphics.vector.ImageVector

import com.jalranor.powtv_mobile.tv.ui.components.StyleBoutonTv

internal class BoutonSport(
    val texte: String,
    val style: StyleBoutonTv,
    val icone: ImageVector,
    val action: () -> Unit
)

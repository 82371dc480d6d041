/*
 * Shows the subtitle text size setting as a choice row. Its subtitle is the label
 * libelleTailleSousTitres derives from the stored size, and a click stores Choix.TAILLE_ST in the
 * shared choixOuvert state.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.jalranor.powtv_mobile.tv.R

/**
 * Élément « Taille du texte » des sous-titres : libellé selon la taille, ouvrant le
 * sélecteur correspondant.
 */
internal class SubtitleSizeItem(
    private val subtitleSizeSp: State<Int>,
    private val choixOuvert: MutableState<Choix?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The size is read during composition, so a change to subtitleSizeSp refreshes the label.
        // Unlike the decoder rows, the description here is a fixed help string.
        SettingsActionItem(
            title = stringResource(R.string.subtitle_size),
            subtitle = libelleTailleSousTitres(subtitleSizeSp.value),
            icon = Icons.Default.FormatSize,
            onClick = { choixOuvert.value = Choix.TAILLE_ST },
            type = TypeReglage.CHOIX,
            description = stringResource(R.string.help_subtitles),
        )
    }
}

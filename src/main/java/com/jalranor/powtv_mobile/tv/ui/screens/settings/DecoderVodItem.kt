/*
 * Shows the film and series decoder setting as a choice row built like the live one. The movies
 * engine mode goes through texteMoteur and then optionDepuis, and the resulting option supplies
 * the subtitle and description.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.jalranor.powtv_mobile.tv.R

/** Élément « Décodeur films et séries » : libellé et description selon le moteur. */
internal class DecoderVodItem(
    private val decoderModeMovies: State<Int>,
    private val choixOuvert: MutableState<Choix?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading decoderModeMovies.value during composition makes the row refresh when the movies
        // mode state changes.
        val optionVod = optionDepuis(texteMoteur(decoderModeMovies.value))
        // A click only stores Choix.MOTEUR_VOD in choixOuvert and does not write any decoder mode.
        SettingsActionItem(
            title = stringResource(R.string.decoder_vod_title),
            subtitle = optionVod.libelle,
            icon = Icons.Default.Movie,
            onClick = { choixOuvert.value = Choix.MOTEUR_VOD },
            type = TypeReglage.CHOIX,
            description = optionVod.description,
        )
    }
}

/*
 * Shows the live-channel decoder setting as a choice row. texteMoteur turns the engine mode into
 * text, then optionDepuis turns that text into an option whose libelle and description fill the
 * row.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.jalranor.powtv_mobile.tv.R

/** Élément « Décodeur directs » : libellé et description selon le moteur. */
internal class DecoderLiveItem(
    private val decoderModeLive: State<Int>,
    private val choixOuvert: MutableState<Choix?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading decoderModeLive.value here makes the row recompose whenever the live mode state
        // changes.
        val optionLive = optionDepuis(texteMoteur(decoderModeLive.value))
        // A click stores Choix.MOTEUR_LIVE in choixOuvert and leaves the live mode itself
        // unchanged.
        SettingsActionItem(
            title = stringResource(R.string.decoder_live_title),
            subtitle = optionLive.libelle,
            icon = Icons.Default.LiveTv,
            onClick = { choixOuvert.value = Choix.MOTEUR_LIVE },
            type = TypeReglage.CHOIX,
            description = optionLive.description,
        )
    }
}

/*
 * Shows the audio software decoding setting as a switch row in a lazy settings list. Each
 * composition reads the Boolean state once to pick both the switch position and the on or off
 * text. A click asks the view model for the opposite of the value held at click time.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.SettingsViewModel

/** Élément « Décodage logiciel audio » : interrupteur inversant l'état courant. */
internal class AudioSoftwareItem(
    private val audioSoftwareDecoding: State<Boolean>,
    private val viewModel: SettingsViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The full on/off string becomes the row description. substringBefore keeps only the text
        // before " · " as the subtitle, or the whole string when there is no separator.
        val description = stringResource(
            if (audioSoftwareDecoding.value) R.string.audio_sw_on else R.string.audio_sw_off,
        )
        SettingsActionItem(
            title = stringResource(R.string.audio_sw_title),
            subtitle = description.substringBefore(" · "),
            icon = Icons.Default.GraphicEq,
            onClick = { viewModel.setAudioSoftwareDecoding(!audioSoftwareDecoding.value) },
            type = TypeReglage.INTERRUPTEUR,
            switchValue = audioSoftwareDecoding.value,
            description = description,
        )
    }
}

/*
 * Shows the buffer size setting as a choice row whose subtitle names the current buffer mode. A
 * click only stores Choix.TAMPON in the shared choixOuvert state. Of the rows here, this is the
 * only one that registers a focus requester and a key handler, both tied to the strPlayer key.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import com.jalranor.powtv_mobile.tv.R

/**
 * Élément « Taille du tampon » : libellé selon le mode, ouvrant le sélecteur du mode de tampon.
 */
internal class BufferSizeItem(
    private val bufferSizeMode: State<Int>,
    private val choixOuvert: MutableState<Choix?>,
    private val contentFirstFocus: Map<String, FocusRequester>,
    private val sectionFocus: Map<String, FocusRequester>,
    private val strPlayer: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Mode 2 maps to the maximum label and 1 to the large label. Any other value, such as 0,
        // -1 or 3, falls back to the standard label.
        val bufferSizeText = when (bufferSizeMode.value) {
            2 -> stringResource(R.string.buffer_max)
            1 -> stringResource(R.string.buffer_large)
            else -> stringResource(R.string.buffer_standard)
        }
        // The modifier attaches the requester stored under strPlayer in contentFirstFocus.
        // getValue throws if that key is missing, so the map must hold an entry for strPlayer.
        // PreviewKeyHandler sees each key event before the row handles it.
        SettingsActionItem(
            title = stringResource(R.string.buffer_size),
            subtitle = bufferSizeText,
            icon = Icons.Default.Speed,
            onClick = { choixOuvert.value = Choix.TAMPON },
            modifier = Modifier
                .focusRequester(contentFirstFocus.getValue(strPlayer))
                .onPreviewKeyEvent(PreviewKeyHandler(sectionFocus, strPlayer)),
            type = TypeReglage.CHOIX,
            description = stringResource(R.string.help_buffer),
        )
    }
}

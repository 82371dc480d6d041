package com.jalranor.powtv_mobile.tv.ui.screens.home

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.tv.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

private val BgCard = Color(0xFF141414)
private val SurfaceBorder = Color(0x33FFFFFF)
private val AccentRed = Color(0xFFE50914)

private val TextPrimary = Color.White
private val TextSecondary = Color(0xFFB3B3B3)

/**
 * Overlay de changement de playlist (télécommande). Navigation ↑/↓ + OK par clavier/télécommande.
 * `Back` ferme l'overlay. Carte compacte centrée, largeur 520dp, sur un fond quasi opaque.
 * Focus clavier : `Box(focusRequester + focusable)` + relais `onPreviewKeyEvent` + `LaunchedEffect(Unit)`
 * qui redemande le focus (20 tentatives au plus) tant que la carte ne l'a pas.
 */
@Composable
private fun TvPlaylistSwitchDialog(
    playlists: List<Profile>,
    selectedId: String,
    onChoisir: (Profile) -> Unit,
    onFermer: () -> Unit,
) {
    // Keyed on both inputs, so a new list or selection resets the cursor. If selectedId is absent,
    // indexOfFirst gives -1 and the cursor starts on row 0.
    var curseur by remember(playlists, selectedId) {
        mutableStateOf(playlists.indexOfFirst { it.id == selectedId }.coerceAtLeast(0))
    }
    val requester = remember { FocusRequester() }
    var aLeFocus by remember { mutableStateOf(false) }

    // Focus is requested again until the box reports it or 20 tries pass, about 1.6 s at 80 ms
    // each. An early requestFocus can throw before the requester is attached, so runCatching drops
    // that error and the next try follows.
    LaunchedEffect(Unit) {
        var tentatives = 0
        while (tentatives < 20 && !aLeFocus) {
            yield()
            runCatching { requester.requestFocus() }
            delay(80)
            tentatives++
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xF20A0A0F))
            .focusRequester(requester)
            .focusable()
            .onFocusChanged { aLeFocus = it.isFocused }
            .onPreviewKeyEvent { ev ->
                val n = ev.nativeKeyEvent
                // Only ACTION_DOWN is handled. Key releases return false and pass through.
                if (n.action != KeyEvent.ACTION_DOWN) {
                    false
                } else {
                    when (n.keyCode) {
                        KeyEvent.KEYCODE_BACK -> {
                            onFermer()
                        }

                        KeyEvent.KEYCODE_DPAD_UP -> {
                            // Adding size before the modulo keeps the index non-negative. With 4
                            // rows, up from 0 gives (0 - 1 + 4) % 4 = 3, the last row. This needs
                            // a non-empty list.
                            curseur = (curseur - 1 + playlists.size) % playlists.size
                        }

                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            // Down from the last row wraps to 0, e.g. (3 + 1) % 4 = 0.
                            curseur = (curseur + 1) % playlists.size
                        }

                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                            // getOrNull means no callback fires when the cursor is out of range.
                            playlists.getOrNull(curseur)?.let(onChoisir)
                        }
                    }
                    // Every key press is consumed, including unmapped keys, so nothing behind the
                    // overlay reacts while it is open.
                    true
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .width(520.dp)
                .background(BgCard, RoundedCornerShape(16.dp))
                .border(1.dp, SurfaceBorder, RoundedCornerShape(16.dp))
                .padding(horizontal = 30.dp, vertical = 26.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.playlist_switch),
                color = TextPrimary,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(20.dp))
            playlists.forEachIndexed { index, playlist ->
                val isSelected = playlist.id == selectedId
                val isCursor = curseur == index
                val rowBg = when {
                    isCursor -> Color.White.copy(alpha = 0.10f)
                    else -> Color(0xFF141418)
                }
                // The cursor border wins over the selected border. The selected row still keeps
                // its red check mark.
                val rowBorder = when {
                    isCursor -> Color.White.copy(alpha = 0.55f)
                    isSelected -> AccentRed.copy(alpha = 0.55f)
                    else -> SurfaceBorder
                }
                // The bottom padding comes before background, so the 10dp gap stays unpainted
                // between rows.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp)
                        .background(rowBg, RoundedCornerShape(12.dp))
                        .border(1.dp, rowBorder, RoundedCornerShape(12.dp))
                        .padding(horizontal = 18.dp, vertical = 15.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text = if (isSelected) "✓" else "·",
                        modifier = Modifier.width(26.dp),
                        color = if (isSelected) AccentRed else TextSecondary,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = playlist.name,
                        color = TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = if (isCursor) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

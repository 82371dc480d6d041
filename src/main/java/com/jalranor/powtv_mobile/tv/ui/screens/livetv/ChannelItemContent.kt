/*
 * Draws one row of a lazy channel list on a TV screen. The row has a channel button followed by
 * two square icon toggles. The class stores the lists, focus requesters and callbacks, and its
 * invoke is called once per lazy item index. Each row keeps its own copy of the personal-list and
 * favorite flags, so an icon flips as soon as it is clicked, before the model's flag changes.
 * Focus comes into a row either through a pending channel id or through the shared focusRequester,
 * which is attached only to the target index. When a toggle may remove the row, focus goes back to
 * the shared requester or to the categories drawer.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.jalranor.powtv_mobile.data.model.PlaylistItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One row of the live TV channel list: the channel button followed by the
// personal-list and favorite toggles.
class ChannelItemContent(
    private val items: List<PlaylistItem>,
    private val playingChannelId: Int?,
    private val channelFocusTargetIndex: Int,
    private val focusVersChaine: Int?,
    private val onFocusRendu: () -> Unit,
    private val channels: List<PlaylistItem>,
    private val categoriesFocusRequester: FocusRequester,
    private val focusRequester: FocusRequester,
    private val onChannelFocus: (PlaylistItem) -> Unit,
    private val onChannelClick: (PlaylistItem) -> Unit,
    private val onTogglePersonalList: (PlaylistItem) -> Unit,
    private val title: String,
    private val scope: CoroutineScope,
    private val onToggleFavorite: (PlaylistItem) -> Unit,
    private val libelleFavoris: String,
) {
    /**
     * Because invoke is an operator, a lazy list can call an instance like a function, passing the
     * item index. The index must be valid for items.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val channel = items[index]
        val isPlaying = playingChannelId == channel.localId
        // Only the row at channelFocusTargetIndex attaches the shared focusRequester. With a
        // target of 3, a request on that requester always lands on row 3's channel button.
        val channelFocusTargetToggled = index == channelFocusTargetIndex
        // The state is keyed on the model flag, so it resets when that flag changes. Until the
        // model flag changes, the icon and the removal check read this local copy.
        val personalListOf = remember(channel.isPersonalList) { mutableStateOf(channel.isPersonalList) }
        val isFavorite = remember(channel.isFavorite) { mutableStateOf(channel.isFavorite) }
        // Each row has its own requester, kept across recompositions so that the effect below
        // targets the same node.
        val channelFocusRequester = remember { FocusRequester() }
        val channelFocusedToggled = remember { mutableStateOf(false) }
        // The effect exists only while the pending id matches this channel. If the condition turns
        // false and then true again, the effect leaves composition and starts again.
        if (focusVersChaine == channel.localId) {
            LaunchedEffect(Unit) {
                // The caller is told first that the pending focus has been handled, and then focus
                // is requested. The effect runs after composition, so the button's requester
                // modifier is already attached.
                onFocusRendu()
                channelFocusedToggled.value = true
                channelFocusRequester.requestFocus()
            }
        }
        // Returning true consumes the key. Up on row 0 and Down on the last index of channels are
        // swallowed, and only on KeyDown, so focus cannot leave the list at either end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .onPreviewKeyEvent { event ->
                    // Keeps focus inside the list at its first and last rows.
                    event.type == KeyEventType.KeyDown && (
                        (event.key == Key.DirectionUp && index == 0) ||
                            (event.key == Key.DirectionDown && index == channels.lastIndex)
                        )
                },
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The main button takes the remaining width through weight(1f), and the two toggles
            // keep a fixed 36dp.
            Button(
                onClick = { onChannelClick(channel) },
                modifier = Modifier
                    .weight(1f)
                    // LEFT depuis n'importe quelle chaîne → drawer catégories.
                    .focusProperties { left = categoriesFocusRequester }
                    .then(
                        if (channelFocusTargetToggled) Modifier.focusRequester(focusRequester) else Modifier
                    )
                    .focusRequester(channelFocusRequester)
                    .onFocusChanged { state ->
                        channelFocusedToggled.value = state.isFocused
                        // The callback fires on every focus gain, including each D-pad step onto
                        // this row, not only on click.
                        if (state.isFocused) {
                            onChannelFocus(channel)
                        }
                    },
                shape = ButtonDefaults.shape(
                    RoundedCornerShape(8.dp)
                ),
                colors = ButtonDefaults.colors(
                    // Chaîne en cours : fond primaire léger et texte primaire.
                    containerColor = if (isPlaying)
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                    else
                        Color.Transparent,
                    contentColor = if (isPlaying)
                        MaterialTheme.colorScheme.primary
                    else
                        Color.White.copy(alpha = 0.85f),
                    focusedContainerColor = MaterialTheme.colorScheme.primary,
                    focusedContentColor = Color.White
                ),
            ) {
                // A single line keeps every row the same height whatever the channel name length.
                Text(
                    text = channel.name,
                    fontWeight = if (isPlaying) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1
                )
            }

            // The removed flag holds the value from before the flip, so true means this click
            // takes the channel out of the personal list.
            Button(
                onClick = {
                    val removed = personalListOf.value
                    personalListOf.value = !removed
                    onTogglePersonalList(channel)
                    if (removed) {
                        // The row may leave the list: move focus to something that stays.
                        scope.launch {
                            // With one channel or none, removing this one may leave no rows, so
                            // focus moves to the categories drawer. Otherwise it moves to the row
                            // holding the shared requester.
                            if (channels.size <= 1) {
                                categoriesFocusRequester.requestFocus()
                            } else {
                                focusRequester.requestFocus()
                            }
                        }
                    }
                },
                modifier = Modifier.width(36.dp).height(36.dp),
                shape = ButtonDefaults.shape(
                    RoundedCornerShape(8.dp)
                ), colors = ButtonDefaults.colors(
                    containerColor = Color.Transparent,
                    contentColor = if (personalListOf.value)
                        MaterialTheme.colorScheme.primary
                    else
                        Color.White.copy(alpha = 0.85f),
                    focusedContainerColor = MaterialTheme.colorScheme.primary,
                    focusedContentColor = MaterialTheme.colorScheme.onPrimary
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                // Check marks a channel already in the list, and Add marks one that can be added.
                // The description follows the same flag.
                Icon(
                    modifier = Modifier.size(24.dp),
                    imageVector = if (personalListOf.value) Icons.Filled.Check
                    else Icons.Filled.Add,
                    contentDescription = if (personalListOf.value) "Retirer de la liste" else "Ajouter à la liste"
                )
            }

            // The same local-flip-then-callback order is used as for the personal list, keeping
            // the star colour in step with the click.
            Button(
                onClick = {
                    val wasFavorite = isFavorite.value
                    isFavorite.value = !wasFavorite
                    onToggleFavorite(channel)
                    // In the favorites category the row disappears once removed.
                    if (wasFavorite && title == libelleFavoris) {
                        // Focus is moved only when un-favoriting inside the category whose title
                        // equals libelleFavoris. In any other category the row stays, so focus
                        // stays on it.
                        scope.launch {
                            // The same size rule applies as for the personal list: a single
                            // remaining channel sends focus to the categories drawer.
                            if (channels.size <= 1) {
                                categoriesFocusRequester.requestFocus()
                            } else {
                                focusRequester.requestFocus()
                            }
                        }
                    }
                },
                modifier = Modifier.width(36.dp).height(36.dp),
                shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
                colors = ButtonDefaults.colors(
                    containerColor = Color.Transparent,
                    contentColor = if (isFavorite.value)
                        MaterialTheme.colorScheme.primary
                    else
                        Color.White.copy(alpha = 0.85f),
                    focusedContainerColor = MaterialTheme.colorScheme.primary,
                    focusedContentColor = MaterialTheme.colorScheme.onPrimary
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                // The star image never changes. The favorite state shows only through contentColor
                // and the spoken description.
                Icon(
                    modifier = Modifier.size(24.dp),
                    imageVector = Icons.Filled.Star,
                    contentDescription = if (isFavorite.value) "Retirer des favoris" else "Ajouter aux favoris"
                )
            }
        }
    }
}

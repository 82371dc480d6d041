/*
 * Renders one row of the live TV quick channel list as a focusable TV button, acting as lazy list
 * item content that receives the item scope and an index. The row reads the shared playing channel
 * state to tint the current channel, and it wires focus, key and click handling. Clicking goes
 * through a PlayQuickListItem built from the shared mutable states for playback, overlay, guide,
 * grouping and quality selection, so the row changes those states rather than owning them. Rows
 * are looked up by position in items, while displayedChannels is handed to the key handler.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonColors
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.MaterialTheme

import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.util.memeChaine

internal class TvLiveTvItemContent(
  private val items: List<PlaylistItem>,
  private val quickListFocusRequester: FocusRequester,
  private val displayedChannels: List<PlaylistItem>,
  private val playingChannelState: MutableState<PlaylistItem?>,
  private val quickListFocusTargetIndexState: MutableState<Int>,
  private val playingUrlOverrideState: MutableState<String?>,
  private val overlayModeState: MutableState<OverlayMode>,
  private val showGuideState: MutableState<Boolean>,
  private val groupedState: MutableState<Boolean>,
  private val qualityPickerForState: MutableState<MultiQualityVariants?>,
  private val playingVariantState: MutableState<MultiQualityVariant?>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // A standard list throws on an out-of-range index, so the caller must pass indices within
    // items.
    val item = items[index]

    // Reading through the delegate subscribes this row to the playing channel, so it recomposes
    // and restyles whenever playback changes.
    val playingChannel by playingChannelState
    val isCurrent = memeChaine(playingChannel, item)
    // The current row gets a faint primary background and primary text, other rows are transparent
    // with white text, and any focused row uses solid primary.
    val buttonColors: ButtonColors = ButtonDefaults.colors(
      containerColor = if (isCurrent) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f) else Color.Transparent,
      contentColor = if (isCurrent) MaterialTheme.colorScheme.primary else Color.White,
      focusedContainerColor = MaterialTheme.colorScheme.primary,
      focusedContentColor = MaterialTheme.colorScheme.onPrimary,
    )
    val buttonShape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp))
    // Only the targeted row gets the quick list focus requester.
    val itemModifier: Modifier = Modifier
      .fillMaxWidth()
      .then(
        if (index == quickListFocusTargetIndexState.value) {
          Modifier.focusRequester(quickListFocusRequester)
        } else {
          Modifier
        },
      )
      .onPreviewKeyEvent(
        remember(index, displayedChannels) { QuickListKeyHandler(index, displayedChannels) },
      )
    Button(
      onClick = remember(item) {
        PlayQuickListItem(
          ch = item,
          playingChannelState = playingChannelState,
          playingUrlOverrideState = playingUrlOverrideState,
          overlayModeState = overlayModeState,
          showGuideState = showGuideState,
          groupedState = groupedState,
          qualityPickerForState = qualityPickerForState,
          playingVariantState = playingVariantState,
        )
      },
      modifier = itemModifier,
      shape = buttonShape,
      colors = buttonColors,
      content = { QuickListButtonContent(ch = item, isCurrent = isCurrent) },
    )
  }
}

/*
 * Adapts a key function of index and playlist item into the index-only key lambda that a lazy list
 * takes.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import com.jalranor.powtv_mobile.data.model.PlaylistItem

internal class TvLiveTvItemsKeyLambda(
  private val key: (index: Int, item: PlaylistItem) -> Any,
  private val items: List<PlaylistItem>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key.invoke(index, items[index])
}

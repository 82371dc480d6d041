package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import com.jalranor.powtv_mobile.data.model.PlaylistItem

/**
 * Every row reports the same null content type.
 */
internal class TvLiveTvItemsContentTypeLambda(
  private val items: List<PlaylistItem>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // Items have no content type; the lookup still checks the index.
    items[index]
    return null
  }
}

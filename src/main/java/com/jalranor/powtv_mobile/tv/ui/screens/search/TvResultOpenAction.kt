/*
 * Binds one playlist item to an open callback, giving a no-argument action that opens that item.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import com.jalranor.powtv_mobile.data.model.PlaylistItem

private class TvResultOpenAction(
    private val ouvrir: (PlaylistItem) -> Unit,
    private val item: PlaylistItem
) : () -> Unit {
    override fun invoke() {
        ouvrir(item)
    }
}

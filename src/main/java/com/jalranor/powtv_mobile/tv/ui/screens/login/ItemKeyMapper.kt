/*
 * Adapts a per-playlist key function into a key lookup by list index.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.login

import com.jalranor.powtv_mobile.data.model.SupabasePlaylist

class ItemKeyMapper(
    private val key: (SupabasePlaylist) -> Any,
    private val items: List<SupabasePlaylist>
) : (Int) -> Any {
    /**
     * An out-of-range index throws.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}

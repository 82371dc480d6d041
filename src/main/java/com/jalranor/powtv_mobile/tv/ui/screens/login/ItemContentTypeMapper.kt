/*
 * Adapts a per-playlist content-type function into a content-type lookup by list index.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.login

import com.jalranor.powtv_mobile.data.model.SupabasePlaylist

class ItemContentTypeMapper(
    private val contentType: (SupabasePlaylist) -> Any?,
    private val items: List<SupabasePlaylist>
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}

/*
 * Content-type function that gives every playlist the same null type.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.login

import com.jalranor.powtv_mobile.data.model.SupabasePlaylist

class NullItemContentType : (SupabasePlaylist) -> Any? {
    override fun invoke(playlist: SupabasePlaylist): Any? = null
}

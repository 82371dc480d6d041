package com.jalranor.powtv_mobile.util

import com.jalranor.powtv_mobile.data.model.PlaylistItem

/** Vrai quand [a] et [b] désignent la même chaîne : même élément ou même flux. */
fun memeChaine(a: PlaylistItem?, b: PlaylistItem): Boolean =
    a != null && (a.localId == b.localId || a.streamUrl == b.streamUrl)

package com.jalranor.powtv_mobile.tv.ui.components

import com.jalranor.powtv_mobile.data.network.ServeurDeBase
import java.net.URLEncoder

/**
 * Avatars générés par DiceBear. Une clé a la forme `"dicebear:<style>"` ou
 * `"dicebear:<style>/<graine>"` ; sans graine, celle du profil sert.
 */
object DiceBear {

    const val PREFIXE = "dicebear:"

    private const val BASE = "https://api.dicebear.com/9.x/"

    private const val STYLE_DEFAUT = "adventurer"

    fun isDiceBear(key: String): Boolean = key.startsWith(PREFIXE)

    fun styleOf(key: String): String =
        key.removePrefix(PREFIXE).substringBefore('/').ifBlank { STYLE_DEFAUT }

    fun seedOf(key: String, seedFallback: String): String =
        key.removePrefix(PREFIXE).substringAfter('/', "").ifBlank { seedFallback }

    // PNG : Coil ne décode pas le SVG sans module dédié.
    fun url(style: String, seed: String): String =
        ServeurDeBase.adresse("$BASE$style/png?seed=${URLEncoder.encode(seed, "UTF-8")}")
}

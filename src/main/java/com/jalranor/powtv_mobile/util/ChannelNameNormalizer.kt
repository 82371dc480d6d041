/*
 * Reduces a channel name to a comparison key so that variants of one channel match.
 */
package com.jalranor.powtv_mobile.util

import java.text.Normalizer

/** Nom canonique d'une chaîne : sans accents, préfixe pays, qualité ni ponctuation. */
object ChannelNameNormalizer {
    private val PREFIXE_PAYS = Regex("""^\s*(\[[^\]]{1,12}]|[\p{L}0-9+]{2,6}\s*[|:])\s*""")
    private val QUALITE = Regex("""\b(uhd|fhd|hd|sd|4k|8k|hevc|h265|50fps|60fps)\b""")

    /**
     * « FR | Télé Un HD » loses the prefix, then the accents, is lowercased and turned to « tele
     * un » once hd and punctuation become spaces and are trimmed. QUALITE has no IGNORE_CASE, so
     * it must run after lowercase.
     */
    fun canonical(name: String): String =
        Normalizer.normalize(name.replace(PREFIXE_PAYS, ""), Normalizer.Form.NFKD)
            .replace(Regex("""\p{M}+"""), "")
            .lowercase()
            .replace(QUALITE, " ")
            .replace(Regex("""[^\p{L}\p{N}]+"""), " ")
            .trim()
}

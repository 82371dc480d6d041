package com.jalranor.powtv_mobile.util

import com.jalranor.powtv_mobile.data.model.PlaylistItem

/**
 * Regroupe les variantes d'une même chaîne (HD, FHD, 4K, SD…) sous son nom canonique.
 */
object ChannelVariantGrouper {
    private val QUALITES = listOf(
        Regex("""\b(4k|uhd|2160p)\b""", RegexOption.IGNORE_CASE) to "4K",
        Regex("""\b(fhd|1080p)\b""", RegexOption.IGNORE_CASE) to "FHD",
        Regex("""\b(hd|720p)\b""", RegexOption.IGNORE_CASE) to "HD",
    )
    private val ORDRE = listOf("4K", "FHD", "HD", "SD")

    class Groupes(private val groupes: List<List<PlaylistItem>>) {
        /** Une chaîne par groupe, la meilleure qualité d'abord, dans l'ordre des groupes. */
        val representatives: List<PlaylistItem> get() = groupes.map { it.first() }

        /** Toutes les variantes du groupe de [item] (lui compris). */
        fun variantsOf(item: PlaylistItem): List<PlaylistItem> =
            groupes.firstOrNull { g -> g.any { it.localId == item.localId } } ?: listOf(item)
    }

    fun group(items: List<PlaylistItem>): Groupes = Groupes(
        items.groupBy { ChannelNameNormalizer.canonical(it.name).ifBlank { "#${it.localId}" } }
            .values.map { g -> g.sortedBy { ORDRE.indexOf(qualityLabel(it.name)) } }
    )

    /** Libellé de qualité lu dans le nom : 4K, FHD, HD, sinon SD. */
    fun qualityLabel(name: String): String =
        QUALITES.firstOrNull { it.first.containsMatchIn(name) }?.second ?: "SD"
}

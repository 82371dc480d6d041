/*
 * Turns M3U text into catalogue items one at a time. parseStreaming reads the lines and remembers
 * the latest #EXTINF line, #EXTGRP group and #KODIPROP properties. On the next URL line it hands
 * them to entree, which builds the item from the tag's attributes. The callback receives each item
 * as soon as its URL line is read, so the caller decides what to store.
 */
package com.jalranor.powtv_mobile.data.parser

import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import java.io.InputStream

/**
 * Lecture d'une liste M3U (#EXTINF, #EXTGRP, #KODIPROP) entrée par entrée, sans la garder en
 * mémoire. Chaque entrée devient un [PlaylistItem] sans profil, identifié par son URL.
 */
class M3UParser {

    /**
     * Suspends in onEntry after each item. The reader is not closed here, so the caller keeps
     * ownership of the stream.
     */
    suspend fun parseStreaming(input: InputStream, onEntry: suspend (PlaylistItem) -> Unit) {
        val lecteur = input.bufferedReader(Charsets.UTF_8)
        var extinf: String? = null
        var groupe: String? = null
        val proprietes = HashMap<String, String>()
        while (true) {
            // Trims each line and drops a leading byte order mark, so a first #EXTINF line saved
            // with a BOM still matches.
            val ligne = (lecteur.readLine() ?: break).trim().removePrefix("\uFEFF")
            when {
                ligne.isEmpty() -> Unit
                ligne.startsWith("#EXTINF", ignoreCase = true) -> {
                    extinf = ligne
                    // A new #EXTINF resets the group, so an #EXTGRP line applies only when it
                    // comes after its own #EXTINF.
                    groupe = null
                }
                ligne.startsWith("#EXTGRP:", ignoreCase = true) -> groupe = ligne.substringAfter(':').trim()
                ligne.startsWith("#KODIPROP:", ignoreCase = true) -> {
                    // Lines without '=' are skipped. limit = 2 keeps any later '=' inside the
                    // value, so k=v=w gives key k and value v=w.
                    val (cle, valeur) = ligne.substringAfter(':').split('=', limit = 2).takeIf { it.size == 2 } ?: continue
                    // Keys are lowercased so the lookups in entree match regardless of case; a
                    // repeated key keeps its last value.
                    proprietes[cle.trim().lowercase()] = valeur.trim()
                }
                // Other comment lines, such as #EXTM3U, are ignored.
                ligne.startsWith("#") -> Unit
                else -> {
                    // Une URL sans #EXTINF qui la précède n'est pas une entrée.
                    extinf?.let { onEntry(entree(it, ligne, groupe, proprietes)) }
                    // Clearing here means a second URL without a new #EXTINF is skipped.
                    extinf = null
                    // Properties apply to one entry only. #EXTINF does not clear them, so
                    // properties read before an #EXTINF line still reach that entry.
                    proprietes.clear()
                }
            }
        }
    }

    private fun entree(extinf: String, url: String, groupe: String?, proprietes: Map<String, String>): PlaylistItem {
        // Collects key="value" pairs from the whole #EXTINF line, with keys lowercased; a
        // duplicate attribute keeps its last value.
        val attributs = ATTRIBUT.findAll(extinf).associate { it.groupValues[1].lowercase() to it.groupValues[2].trim() }
        // A missing, non-numeric, zero or negative value means no archive; catchup-days="7" gives
        // tvArchive 1 and tvArchiveDuration 7.
        val jours = attributs["catchup-days"]?.toIntOrNull() ?: 0
        // The URL serves as both id and stream URL. The name falls back from the text after the
        // comma, to tvg-name, to the URL itself. group-title wins over #EXTGRP, and empty values
        // become null. profileId keeps its empty default.
        return PlaylistItem(
            id = url,
            name = nomAffiche(extinf).ifBlank { attributs["tvg-name"].orEmpty() }.ifBlank { url },
            streamUrl = url,
            logoUrl = attributs["tvg-logo"]?.takeIf { it.isNotEmpty() },
            groupTitle = (attributs["group-title"]?.takeIf { it.isNotEmpty() } ?: groupe)?.takeIf { it.isNotEmpty() },
            streamType = typeDepuisUrl(url),
            language = attributs["tvg-language"]?.takeIf { it.isNotEmpty() },
            tvArchive = if (jours > 0) 1 else 0,
            tvArchiveDuration = jours.takeIf { it > 0 },
            epgChannelId = attributs["tvg-id"]?.takeIf { it.isNotEmpty() },
            drmLicenseType = proprietes["inputstream.adaptive.license_type"],
            drmLicenseKey = proprietes["inputstream.adaptive.license_key"],
        )
    }

    // Le nom suit la première virgule hors guillemets : `#EXTINF:-1 tvg-name="A, B",Nom`.
    private fun nomAffiche(extinf: String): String {
        // Tracks quote state so that commas inside attribute values are passed over.
        var entreGuillemets = false
        extinf.forEachIndexed { i, c ->
            if (c == '"') entreGuillemets = !entreGuillemets
            else if (c == ',' && !entreGuillemets) return extinf.substring(i + 1).trim()
        }
        // With no unquoted comma the name is empty, so entree falls back to tvg-name.
        return ""
    }

    // Chemins des listes générées par un panneau Xtream (/movie/…, /series/…), sinon l'extension.
    private fun typeDepuisUrl(url: String): StreamType {
        val chemin = url.substringBefore('|').substringBefore('?').lowercase()
        // /series/ is tested first, so a path containing both /series/ and /movie/ counts as a
        // series.
        return when {
            "/series/" in chemin -> StreamType.SERIES
            "/movie/" in chemin || chemin.substringAfterLast('.') in EXTENSIONS_FILM -> StreamType.MOVIE
            else -> StreamType.LIVE
        }
    }

    private companion object {
        /**
         * Matches name="value" pairs whose values contain no quote character.
         */
        val ATTRIBUT = Regex("""([\w-]+)="([^"]*)"""")
        val EXTENSIONS_FILM = setOf("mp4", "mkv", "avi", "mov")
    }
}

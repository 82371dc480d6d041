// Remplaçant (stubs/tv-provider) du fournisseur de programmes d'Android TV, qui appartient à
// l'hôte : sous Robolectric, il tient en mémoire la seule table « Watch Next » que l'appli lit et
// écrit, à l'autorité de TvContract. Ce n'est pas le vrai fournisseur.
package com.jalranor.powtv_mobile.stub.tvprovider

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.tv.TvContract
import android.net.Uri

class FournisseurWatchNext : ContentProvider() {
    private val lignes = LinkedHashMap<Long, ContentValues>()
    private var prochainId = 1L

    override fun onCreate() = true

    /** Les lignes de la table, colonnes demandées seulement ; une ligne masquée reste lue. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, tri: String?): Cursor =
        synchronized(lignes) {
            val colonnes = projection ?: lignes.values.flatMap { it.keySet() }.distinct().plus("_id").toTypedArray()
            MatrixCursor(colonnes).apply {
                lignes.filterKeys { id -> idDe(uri)?.let { it == id } ?: true }.forEach { (id, ligne) ->
                    addRow(colonnes.map { if (it == "_id") id else ligne.get(it) })
                }
            }
        }

    override fun insert(uri: Uri, valeurs: ContentValues?): Uri = synchronized(lignes) {
        val id = prochainId++
        // Le fournisseur d'Android TV montre une carte insérée (browsable = 1 par défaut).
        lignes[id] = ContentValues(valeurs).apply { if (!containsKey("browsable")) put("browsable", 1) }
        ContentUris.withAppendedId(TvContract.WatchNextPrograms.CONTENT_URI, id)
    }

    override fun update(uri: Uri, valeurs: ContentValues?, selection: String?, args: Array<out String>?): Int = synchronized(lignes) {
        val ligne = idDe(uri)?.let(lignes::get) ?: return 0
        valeurs?.let(ligne::putAll)
        1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        synchronized(lignes) { if (idDe(uri)?.let(lignes::remove) != null) 1 else 0 }

    override fun getType(uri: Uri) = TvContract.WatchNextPrograms.CONTENT_TYPE

    private fun idDe(uri: Uri) = uri.lastPathSegment?.toLongOrNull()
}

package com.jalranor.powtv_mobile.data.repository

import com.jalranor.powtv_mobile.data.local.ItemIdentity
import com.jalranor.powtv_mobile.data.local.PlaylistDao
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.sanitizedForDb
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.yield

@Singleton
class PlaylistSyncManager @Inject constructor(
    private val playlistDao: PlaylistDao
) {

    /**
     * Tampon d'écriture différentielle. Une entrée identifiée (id non nul) déjà
     * connue est mise à jour seulement si son empreinte de source a changé —
     * favoris/listes/TMDb survivent intacts. Les entrées anonymes et les id
     * inédits sont insérés par lots. Un id dupliqué au sein du flux est ignoré.
     */
    inner class DifferentialWriter(
        existing: List<ItemIdentity>,
        private val batchSize: Int
    ) {
        private val existingById: HashMap<String, ItemIdentity>
        private val duplicateLocalIds: MutableList<Int> = ArrayList()
        private val seen: HashSet<String>
        private val insertBatch = ArrayList<PlaylistItem>(batchSize)
        private val updateBatch = ArrayList<PlaylistItem>(batchSize)
        var inseres = 0
            private set
        var modifies = 0
            private set
        var supprimes = 0
            private set
        var ecritureMs: Long = 0
            private set

        init {
            existingById = HashMap(maxOf(16, existing.size))
            for (ident in existing) {
                // Rows without an id never enter existingById, so no incoming item can match them.
                val key = ident.id ?: continue
                val prev = existingById[key]
                if (prev == null) {
                    existingById[key] = ident
                } else {
                    // Duplicate local rows sharing an id: the higher identityScore wins, and on a
                    // tie the lower localId wins. Only the winner can be matched by later items.
                    val gagnant = if (identityScore(ident) != identityScore(prev)) {
                        if (identityScore(ident) > identityScore(prev)) ident else prev
                    } else if (ident.localId < prev.localId) ident else prev
                    existingById[key] = gagnant
                    // The losing row's localId is kept so deleteStale can pass it to
                    // localIdsPerimes.
                    duplicateLocalIds.add(if (gagnant === ident) prev.localId else ident.localId)
                }
            }
            seen = HashSet(maxOf(16, existingById.size * 2))
        }

        /** @return si l'entrée a été retenue (pas un doublon déjà vu) et si un lot a été écrit. */
        suspend fun add(item: PlaylistItem): AddOutcome {
            val id = item.id
            // Items without an id are never matched or deduplicated, so each one is inserted as a
            // new row.
            if (id == null) {
                insertBatch.add(
                    item.copy(
                        syncFingerprint = providerFingerprint(item)
                    )
                )
            } else {
                // A repeated id in the stream returns (false, false) before anything is queued or
                // flushed, so only its first occurrence counts.
                if (!seen.add(id)) return AddOutcome(false, false)
                val fp = providerFingerprint(item)
                val existing = existingById[id]
                if (existing == null) {
                    insertBatch.add(
                        item.copy(
                            syncFingerprint = fp
                        )
                    )
                } else if (existing.syncFingerprint != fp) {
                    // Source modifiée : mise à jour qui PRÉSERVE l'état
                    // utilisateur (favori, liste perso, lien TMDb).
                    // Un groupTitle vide côté distant ne doit pas effacer le titre connu.
                    updateBatch.add(
                        item.copy(
                            localId = existing.localId,
                            isFavorite = existing.isFavorite,
                            isPersonalList = existing.isPersonalList,
                            tmdbId = existing.tmdbId,
                            groupTitle = item.groupTitle?.takeIf { it.isNotBlank() }
                                ?: existing.groupTitle,
                            syncFingerprint = fp
                        )
                    )
                }
            }
            return AddOutcome(true, maybeFlush())
        }

        private suspend fun maybeFlush(): Boolean {
            var flushed = false
            // Each batch is checked on its own. With batchSize 500, the 500th queued insert
            // triggers the write. Leftovers wait for flushAll.
            if (insertBatch.size >= batchSize) {
                flushInserts()
                flushed = true
            }
            if (updateBatch.size >= batchSize) {
                flushUpdates()
                flushed = true
            }
            return flushed
        }

        private suspend fun flushInserts() {
            if (insertBatch.isEmpty()) return
            val ecritureStart = android.os.SystemClock.elapsedRealtime()
            // Counters and clear() run only after the DAO call returns. If it throws, the batch
            // stays queued and nothing is counted.
            playlistDao.insertAll(insertBatch.map { it.sanitizedForDb() })
            ecritureMs += android.os.SystemClock.elapsedRealtime() - ecritureStart
            inseres += insertBatch.size
            insertBatch.clear()
            // Gives other coroutines, including cancellation, a chance to run between batches.
            yield()
        }

        private suspend fun flushUpdates() {
            if (updateBatch.isEmpty()) return
            val ecritureStart = android.os.SystemClock.elapsedRealtime()
            playlistDao.updateItems(updateBatch.map { it.sanitizedForDb() })
            ecritureMs += android.os.SystemClock.elapsedRealtime() - ecritureStart
            modifies += updateBatch.size
            updateBatch.clear()
            yield()
        }

        /**
         * Inserts are written before updates.
         */
        suspend fun flushAll() {
            flushInserts()
            flushUpdates()
        }

        /**
         * Supprime par lots les lignes périmées calculées par localIdsPerimes
         * (entrées connues, doublons locaux, sources en échec, purge totale).
         * Un import sans aucune entrée, sans purgeTotaleAutorisee, est signalé
         * dans le journal.
         */
        suspend fun deleteStale(
            sourcesEnEchec: Set<String> = emptySet(),
            purgeTotaleAutorisee: Boolean = false
        ) {
            // This only logs a warning. The stale computation and deletion below still run either
            // way.
            if (seen.isEmpty() && existingById.isNotEmpty() && !purgeTotaleAutorisee) {
                android.util.Log.w(
                    "PlaylistSyncManager",
                    "Import sans aucune entrée : catalogue existant conservé (${existingById.size} lignes)"
                )
            }
            val trouves = localIdsPerimes(existingById, seen, duplicateLocalIds, sourcesEnEchec, purgeTotaleAutorisee)
            val ecritureStart = android.os.SystemClock.elapsedRealtime()
            // Limite les IN(...) à ~900 paramètres par requête.
            trouves.chunked(900).forEach { playlistDao.deleteByLocalIds(it) }
            ecritureMs += android.os.SystemClock.elapsedRealtime() - ecritureStart
            // Counts the ids sent for deletion, not a row count returned by the database.
            supprimes += trouves.size
        }
    }
}

/*
 * Passes one parsed M3U item, stamped with the profile id and source tag, to the writer and bumps
 * the shared parsed count.
 */
package com.jalranor.powtv_mobile.data.repository

internal suspend fun PlaylistSyncManager.importM3uItem(
            item: com.jalranor.powtv_mobile.data.model.PlaylistItem,
            seenUrls: HashSet<String>,
            parsedCount: kotlin.jvm.internal.Ref.IntRef,
            writer: PlaylistSyncManager.DifferentialWriter,
            pid: String,
            sourceTag: String?
        ) {
            if (item.streamUrl.isBlank()) return
            // add returns false for a repeat URL, so duplicates are skipped without being counted.
            if (!seenUrls.add(item.streamUrl)) return // Déduplication
            parsedCount.element++
            writer.add(item.copy(profileId = pid, sourceTag = sourceTag))
        }

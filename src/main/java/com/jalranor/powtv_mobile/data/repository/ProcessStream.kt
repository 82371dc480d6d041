/*
 * Turns one parsed Xtream stream into a playlist row, hands it to the differential writer, and
 * updates counters that live in Ref holders so that they carry over from one call to the next.
 * Streams are counted as skipped when they are invalid or when the writer rejects them, and as
 * parsed when they are accepted. Only writes that flushed a batch can fire the one-time
 * first-batch callback or emit progress. Progress is throttled to one emit every 750 ms.
 */
package com.jalranor.powtv_mobile.data.repository

import android.os.SystemClock

import com.jalranor.powtv_mobile.data.model.ImportProgress
import com.jalranor.powtv_mobile.data.model.ImportStage
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.model.XtreamStream

import kotlin.jvm.internal.Ref

/**
 * Turns one parsed Xtream stream into a playlist row, hands it to the writer
 * and reports import progress after flushed batches.
 */
internal suspend fun processStream(
    stream: XtreamStream,
    skippedCount: Ref.IntRef,
    syncManager: PlaylistSyncManager,
    streamType: StreamType,
    base: String,
    username: String,
    pass: String,
    profileId: String,
    writer: PlaylistSyncManager.DifferentialWriter,
    parsedCount: Ref.IntRef,
    firstBatchEmitted: Ref.BooleanRef,
    onFirstBatchCommitted: (() -> Unit)?,
    lastEmitMs: Ref.LongRef,
    onProgress: ((ImportProgress) -> Unit)?,
    progressLabel: String,
    totalBytes: Long?,
    progressStart: Float,
    progressEnd: Float,
    categoryNameById: Map<String, String>,
    bytesRead: Ref.LongRef
) {
    // Rows with a non-positive id or a blank name are never written.
    if (stream.streamId <= 0 || stream.name.isBlank()) {
        skippedCount.element++
        return
    }

    val categoryId = stream.categoryId
    // The name from the category map wins; the stream's own category name is used when the id is
    // null or missing from the map.
    val categoryName = categoryId?.let { categoryNameById[it] } ?: stream.categoryName
    val type = syncManager.inferXtreamType(stream, streamType)
    // A non-blank direct source is used as it is; otherwise the URL is built from the type. For
    // example, LIVE id 42 gives base/live/user/pass/42.ts, a movie with no extension ends in .mp4,
    // and series get an empty URL.
    val finalUrl = stream.directSource?.takeIf { it.isNotBlank() } ?: when (type) {
        StreamType.LIVE -> "$base/live/$username/$pass/${stream.streamId}.ts"
        StreamType.MOVIE -> "$base/movie/$username/$pass/${stream.streamId}.${stream.containerExtension ?: "mp4"}"
        StreamType.SERIES -> ""
    }

    writer.add(
        PlaylistItem(
            name = stream.name,
            streamUrl = finalUrl,
            logoUrl = stream.streamIcon,
            backdropUrl = stream.backdropPath?.firstOrNull(),
            groupTitle = categoryName,
            streamType = type,
            id = stream.streamId.toString(),
            rating = stream.rating5based,
            added = stream.added?.toLongOrNull()
                ?: if (type == StreamType.LIVE) stream.num?.toLong() else null,
            categoryId = stream.categoryId,
            plot = stream.plot,
            cast = stream.cast,
            director = stream.director,
            genre = stream.genre,
            releaseDate = stream.releaseDate,
            profileId = profileId,
            tvArchive = stream.tvArchive ?: 0,
            tvArchiveDuration = stream.tvArchiveDuration ?: 0,
            // Blank EPG ids are stored as null.
            epgChannelId = stream.epgChannelId?.trim()?.takeIf { it.isNotBlank() }
        )
    ).let { outcome ->
        if (!outcome.accepted) {
            // Entries rejected by the writer count as skipped, not as parsed.
            skippedCount.element++
            return@let
        }
        parsedCount.element++
        if (!outcome.flushed) return@let
        // The flag is shared across calls, so the callback fires only on the first flushed batch.
        if (!firstBatchEmitted.element) {
            firstBatchEmitted.element = true
            onFirstBatchCommitted?.invoke()
        }
        val now = SystemClock.elapsedRealtime()
        // The timestamp is updated only when a progress update is actually emitted. For example,
        // with a last emit at 1000 ms, a flush at 1500 ms is silent and a flush at 1800 ms emits.
        if (now - lastEmitMs.element < 750L) return@let
        lastEmitMs.element = now
        onProgress?.let { emit ->
            val typeLabel = progressLabel
            val streamCount = parsedCount.element
            val progress = if (totalBytes != null) {
                // For example, start 0.1, end 0.5 and 50 of 200 bytes read give a fraction of
                // 0.25, so progress is 0.1 + 0.4 × 0.25 = 0.2.
                val fraction = bytesRead.element.toFloat() / totalBytes.toFloat()
                (progressStart + (progressEnd - progressStart) * fraction.coerceIn(0f, 1f)).coerceIn(0f, 1f)
            } else {
                // Without a known total size, progress is estimated from the number of parsed
                // streams instead.
                PlaylistSyncManager.estimatedFraction(streamCount, progressStart, progressEnd)
            }
            emit(
                ImportProgress(
                    message = "Import $typeLabel… $streamCount",
                    progress = progress,
                    stage = ImportStage.IMPORTING,
                    streamType = streamType,
                    count = streamCount
                )
            )
        }
    }
}

/*
 * Tears down a live multiview's playback resources when its DisposableEffect leaves composition.
 * dispose releases each recovery, then stops and releases each created player, wrapping each call
 * in runCatching so one failure does not skip the rest, and finally empties the shared players and
 * paneErrors maps.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.multiview

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.media3.exoplayer.ExoPlayer
import com.jalranor.powtv_mobile.data.playback.engine.LivePaneRecovery
import kotlinx.coroutines.CompletableJob

private class LivePaneDisposable(
    private val job: CompletableJob,
    private val recoveries: MutableList<LivePaneRecovery>,
    private val created: MutableList<ExoPlayer>,
    private val players: SnapshotStateMap<String, ExoPlayer>,
    private val paneErrors: SnapshotStateMap<String, String?>,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        // Cancelled first so coroutines under this job are told to stop before players are
        // released.
        job.cancel()
        synchronized(recoveries) {
            recoveries.forEach { recovery -> runCatching { recovery.release() } }
        }
        synchronized(created) {
            created.forEach { player ->
                runCatching {
                    player.stop()
                    player.release()
                }
            }
        }
        players.clear()
        paneErrors.clear()
    }
}

/*
 * Exposes the reprises lists of an EtatReprises flow as a flow of its own; each collection starts
 * a fresh upstream collection that passes values through ReprisesCollector.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.playback.PlaybackProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReprisesFlow(private val upstream: Flow<EtatReprises>) : Flow<List<PlaybackProgress>> {
    override suspend fun collect(collector: FlowCollector<List<PlaybackProgress>>) {
        upstream.collect(ReprisesCollector(collector))
    }
}

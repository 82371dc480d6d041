/*
 * Forwards only the reprises list of each EtatReprises emission to the downstream collector, one
 * list per state.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.playback.PlaybackProgress
import kotlinx.coroutines.flow.FlowCollector

internal class ReprisesCollector(private val collector: FlowCollector<List<PlaybackProgress>>) : FlowCollector<EtatReprises> {
    override suspend fun emit(value: EtatReprises) {
        collector.emit(value.reprises)
    }
}

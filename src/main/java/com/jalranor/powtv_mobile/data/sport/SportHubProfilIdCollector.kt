/*
 * Turns a Profile stream into an id stream: each profile goes to the wrapped collector as its id,
 * and null stays null.
 */
package com.jalranor.powtv_mobile.data.sport

import com.jalranor.powtv_mobile.data.model.Profile

import kotlinx.coroutines.flow.FlowCollector

internal class SportHubProfilIdCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Profile?> {
    override suspend fun emit(value: Profile?) {
        collector.emit(value?.id)
    }
}

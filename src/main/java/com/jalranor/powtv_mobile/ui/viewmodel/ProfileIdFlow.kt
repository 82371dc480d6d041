/*
 * Makes a flow of profile ids: collecting it collects the upstream profile flow through
 * ProfileIdCollector, so each profile emission yields one id emission.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.model.Profile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileIdFlow(private val upstream: Flow<Profile?>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(ProfileIdCollector(collector))
    }
}

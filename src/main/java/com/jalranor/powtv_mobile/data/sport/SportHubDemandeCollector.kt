package com.jalranor.powtv_mobile.data.sport

import kotlinx.coroutines.flow.FlowCollector

// Quand la valeur repasse à faux alors qu'un rafraîchissement est demandé, on le force.
internal class SportHubDemandeCollector(
    private val repository: SportHubRepository
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Emissions of true are ignored. Each false emission forces a refresh while a request is
        // pending.
        if (!value && repository.demande) repository.rafraichir(force = true)
    }
}

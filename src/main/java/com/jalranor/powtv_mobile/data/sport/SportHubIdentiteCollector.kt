package com.jalranor.powtv_mobile.data.sport

import kotlinx.coroutines.flow.FlowCollector

// Identité du profil : à chaque émission, si un rafraîchissement est demandé,
// on rafraîchit tout de suite.
internal class SportHubIdentiteCollector(
    private val repository: SportHubRepository
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // The value is never read, so every emission, null included, triggers the refresh.
        if (repository.demande) repository.rafraichir(force = true)
    }
}

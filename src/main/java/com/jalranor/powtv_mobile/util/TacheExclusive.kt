package com.jalranor.powtv_mobile.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Une seule tâche à la fois : lancer la suivante annule la précédente. */
class TacheExclusive(private val scope: CoroutineScope) {
    private var tache: Job? = null

    fun lancer(block: suspend () -> Unit) {
        tache?.cancel()
        tache = scope.launch { block() }
    }
}

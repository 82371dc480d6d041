package com.jalranor.powtv_mobile.data.notifications

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Catégories masquées pour la journée, ajoutées à celles que la recherche exclut. */
object SessionNotifier {
    val hiddenToday: StateFlow<Set<String>> = MutableStateFlow(emptySet())
}

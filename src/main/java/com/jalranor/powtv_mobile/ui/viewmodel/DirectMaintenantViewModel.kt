/*
 * Holds the list of programmes airing now and a clock value for the UI. One coroutine reloads the
 * list each time the active profile id changes, then again shortly after the earliest programme
 * ends. Another coroutine refreshes the clock every 30 seconds, so time-based displays keep moving
 * between reloads.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.direct.DirectMaintenant
import com.jalranor.powtv_mobile.data.direct.DirectMaintenantRepository
import com.jalranor.powtv_mobile.data.session.SessionRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@HiltViewModel
class DirectMaintenantViewModel @Inject constructor(
    private val repository: DirectMaintenantRepository,
    sessionRepository: SessionRepository,
) : ViewModel() {
    /**
     * Starts empty and is emptied again on each profile change, so the previous profile's
     * programmes are not shown while the first load runs.
     */
    private val _programmes = MutableStateFlow<List<DirectMaintenant>>(emptyList())
    val programmes: StateFlow<List<DirectMaintenant>> = _programmes.asStateFlow()

    private val _maintenant = MutableStateFlow(System.currentTimeMillis())
    val maintenant: StateFlow<Long> = _maintenant.asStateFlow()

    init {
        viewModelScope.launch {
            // collectLatest cancels the running reload loop when the profile id changes;
            // distinctUntilChanged skips emissions that keep the same id, including null followed
            // by null.
            sessionRepository.activeProfile
                .map { it?.id }
                .distinctUntilChanged()
                .collectLatest {
                    _programmes.value = emptyList()
                    while (true) {
                        // A failed load keeps the last list instead of clearing it.
                        _programmes.value = runCatching { repository.charger() }
                            .getOrDefault(_programmes.value)
                        val now = System.currentTimeMillis()
                        // Reload shortly after the earliest programme ends, within bounds.
                        val fin = _programmes.value.minOfOrNull { it.fin } ?: (now + MAX_ATTENTE)
                        // Example: if the earliest programme ends in 12 s, the wait is 17 s,
                        // raised to 30 s. With no programmes, the wait is 5 min plus 5 s, capped
                        // at 5 min.
                        val attente = (fin - now + 5_000L).coerceIn(MIN_ATTENTE, MAX_ATTENTE)
                        delay(attente)
                    }
                }
        }
        viewModelScope.launch {
            while (true) {
                delay(30_000L)
                _maintenant.value = System.currentTimeMillis()
            }
        }
    }

    private companion object {
        const val MIN_ATTENTE = 30_000L
        const val MAX_ATTENTE = 5 * 60_000L
    }
}

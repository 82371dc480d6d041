/*
 * Serves the profile's playback history joined to catalogue entries. `remove` and `clear` only
 * write to the playback repository, and the updated list comes back through the same `recents`
 * flow.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Historique de lecture du profil : les positions enregistrées avec leur entrée du catalogue, la plus récente d'abord. */
@HiltViewModel
class HistoryViewModel @Inject constructor(
    private val playbackRepository: PlaybackRepository,
    private val playlistRepository: PlaylistRepository,
) : ViewModel() {

    /**
     * Each distinct local id is fetched once. Positions whose entry is gone from the catalogue are
     * dropped, and the order of `recents` is kept. Sharing stops 5 s after the last subscriber
     * leaves.
     */
    val history: StateFlow<List<ContinueWatchingUi>> = playbackRepository.recents.map { reprises ->
        val parId = playlistRepository.getItemsByIds(reprises.map { it.localId }.distinct()).associateBy { it.localId }
        reprises.mapNotNull { r -> parId[r.localId]?.let { ContinueWatchingUi(it, r) } }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun remove(localId: Int) {
        viewModelScope.launch { playbackRepository.remove(localId) }
    }

    fun clear() {
        viewModelScope.launch { playbackRepository.clear() }
    }
}

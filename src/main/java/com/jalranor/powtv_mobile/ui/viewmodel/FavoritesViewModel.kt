/*
 * Exposes the active profile's favourites as state for the screens. It toggles an item's favourite
 * status in the view model's scope.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Favoris du profil actif (chaînes, films et séries). */
@HiltViewModel
class FavoritesViewModel @Inject constructor(
    private val repository: PlaylistRepository,
) : ViewModel() {

    /**
     * The flow starts as an empty list. The upstream stays subscribed for 5000 ms after the last
     * collector leaves, so a quick configuration change does not restart it.
     */
    val favorites: StateFlow<List<PlaylistItem>> = repository.favorites
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun toggleFavorite(item: PlaylistItem) {
        // The result reaches the UI through favorites, not through a return value.
        viewModelScope.launch { repository.toggleFavorite(item) }
    }
}

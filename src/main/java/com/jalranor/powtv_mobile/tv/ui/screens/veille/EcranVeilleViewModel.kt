package com.jalranor.powtv_mobile.tv.ui.screens.veille

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.veille.EcranVeilleRepository
import com.jalranor.powtv_mobile.data.veille.ImageVeille
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel de l'écran de veille.
 *
 * Exposition :
 *  - [actif]  : StateFlow<Boolean> - écran de veille actif ou non
 *  - [images] : StateFlow<List<ImageVeille>>
 */
@HiltViewModel
class EcranVeilleViewModel @Inject constructor(
    private val repository: EcranVeilleRepository
) : ViewModel() {

    /**
     * Collection starts when the ViewModel is built, not when the screen subscribes, so the last
     * value is always held; false until the repository first emits.
     */
    val actif: StateFlow<Boolean> = repository.actif()
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _images = MutableStateFlow<List<ImageVeille>>(emptyList())
    val images: StateFlow<List<ImageVeille>> = _images.asStateFlow()

    /** Charge les images du dépôt (liste vide en cas d'échec) */
    fun charger() {
        viewModelScope.launch {
            // Any failure replaces the current list with an empty one, so earlier images are not
            // kept.
            _images.value = runCatching { repository.images() }.getOrDefault(emptyList())
        }
    }
}

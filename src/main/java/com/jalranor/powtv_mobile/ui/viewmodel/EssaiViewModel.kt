package com.jalranor.powtv_mobile.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.device.DeviceRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Jours d'essai restants, affichés en pastille sur l'accueil. */
@HiltViewModel
class EssaiViewModel @Inject constructor(
    deviceRepository: DeviceRepository
) : ViewModel() {

    /** null = pas d'essai en cours (licence payée, refusée ou pas encore vérifiée). */
    val joursRestants: StateFlow<Int?> = deviceRepository.licence
        .map { licence -> licence?.takeIf { it.valid && it.isTrial == true }?.let { it.daysRemaining ?: 0 } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // Rappel insistant (pastille rouge les deux derniers jours) jusqu'à ce qu'il ait été vu.
    private val _rappelInsistant = MutableStateFlow(true)
    val rappelInsistant: StateFlow<Boolean> = _rappelInsistant.asStateFlow()

    fun rappelVu() {
        _rappelInsistant.value = false
    }
}

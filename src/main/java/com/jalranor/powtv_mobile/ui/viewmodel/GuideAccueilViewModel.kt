/*
 * Marks the welcome guide as seen. `terminer` writes the setting that stops it showing at launch
 * and calls `onTermine` in the same coroutine, so the callback runs only after the write has
 * returned.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class GuideAccueilViewModel @Inject constructor(
    private val settingsRepository: SettingsRepository
) : ViewModel() {

    /** Le guide est vu : il ne sera plus montré au lancement. */
    fun terminer(onTermine: () -> Unit) {
        viewModelScope.launch {
            settingsRepository.setGuideAccueilAMontrer(false)
            onTermine()
        }
    }
}

/*
 * Saves a language choice: confirm launches a coroutine in viewModelScope that sets the
 * language-chosen flag, calls setGuideAccueilAMontrer(true), then applies the tag.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.util.AppLanguages
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class LanguageSelectViewModel @Inject constructor(
    private val settingsRepository: SettingsRepository
) : ViewModel() {

    /**
     * The work is cancelled if the view model is cleared before it finishes.
     */
    fun confirm(tag: String) {
        viewModelScope.launch {
            settingsRepository.setLanguageChosen(true)
            settingsRepository.setGuideAccueilAMontrer(true)   // tour accueil affiche une fois la langue choisie
            // Runs last, after both settings calls return, so the flags are set before the
            // language is applied.
            AppLanguages.apply(tag)
        }
    }
}

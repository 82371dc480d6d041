package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.model.Profile
import kotlinx.coroutines.flow.first

/** Première valeur de la liste de profils de la session. */
internal suspend fun SplashViewModel.awaitProfiles(): List<Profile> =
    sessionRepository.getProfiles().first()

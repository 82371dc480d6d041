/*
 * Suspends until the settings repository's guideAccueilAMontrer flow emits, and returns that first
 * Boolean.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import kotlinx.coroutines.flow.first

internal suspend fun SplashViewModel.loadGuideAccueil(): Boolean =
    settingsRepository.guideAccueilAMontrer().first()

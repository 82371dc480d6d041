/*
 * Reads once whether the first-launch prompt has been completed.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import kotlinx.coroutines.flow.first

/**
 * Suspends until the settings flow emits, then stops collecting.
 */
internal suspend fun SplashViewModel.awaitFirstLaunchDone(): Boolean =
    settingsRepository.firstLaunchPromptDone().first()

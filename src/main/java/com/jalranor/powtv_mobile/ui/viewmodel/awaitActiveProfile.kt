/*
 * Reads the session's active profile once instead of observing its flow.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.model.Profile
import kotlinx.coroutines.flow.first

/**
 * Suspends until the first emission, then stops collecting; a null emission is returned as is.
 */
internal suspend fun SplashViewModel.awaitActiveProfile(): Profile? =
    sessionRepository.getActiveProfile().first()

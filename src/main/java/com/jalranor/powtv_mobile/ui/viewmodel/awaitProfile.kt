/*
 * Takes a one-shot snapshot of the session's active profile.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.model.Profile
import kotlinx.coroutines.flow.first

/**
 * A null from the first emission is returned unchanged.
 */
internal suspend fun SplashViewModel.awaitProfile(): Profile? =
    sessionRepository.getActiveProfile().first()

/*
 * Reads the session's profile list once rather than observing it.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.model.Profile
import kotlinx.coroutines.flow.first

/**
 * Throws NoSuchElementException if the flow completes before emitting anything.
 */
internal suspend fun SplashViewModel.awaitProfileList(): List<Profile> =
    sessionRepository.getProfiles().first()

/*
 * Reads the session's active profile id once from its flow.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import kotlinx.coroutines.flow.first

/**
 * Returns the first emitted value, which may be null.
 */
internal suspend fun SplashViewModel.awaitActiveProfileId(): String? =
    sessionRepository.getActiveProfileId().first()

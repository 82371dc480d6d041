package com.jalranor.powtv_mobile.ui.viewmodel

import kotlinx.coroutines.delay

// Délai minimum avant la navigation : l'écran Splash reste affiché au moins ce temps.
private const val SPLASH_DELAY_MS = 1500L

/**
 * Suspends rather than blocks; cancelling the caller ends the wait early.
 */
internal suspend fun minSplashDelay() = delay(SPLASH_DELAY_MS)

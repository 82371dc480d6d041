package com.jalranor.powtv_mobile.ui.viewmodel

import kotlinx.coroutines.withTimeout

/** Envoi borné à 15 s ; un échec ou un dépassement est ignoré. */
internal suspend fun SplashViewModel.sendInstallationWithTimeout() {
    // runCatching also catches the timeout's cancellation exception, so the caller simply
    // continues.
    runCatching { withTimeout(15_000L) { sendInstallationIfNeeded() } }
}

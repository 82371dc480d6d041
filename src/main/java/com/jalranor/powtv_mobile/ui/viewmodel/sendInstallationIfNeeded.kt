package com.jalranor.powtv_mobile.ui.viewmodel

/** Délégué à [SourceInstallation.envoyerSiBesoin]. */
internal suspend fun SplashViewModel.sendInstallationIfNeeded() = sourceInstallation.envoyerSiBesoin()

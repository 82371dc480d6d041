package com.jalranor.powtv_mobile.ui.viewmodel

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Lance le contrôle de l'appareil ET le délai minimum en parallèle, puis attend les deux.
internal suspend fun SplashViewModel.splashStatus(): String = coroutineScope {
    val statut = async { deviceCheck(this@splashStatus) }
    val delaiMini = async { minSplashDelay() }
    // A fast check still waits the full 1500 ms; either failure cancels both.
    statut.await().also { delaiMini.await() }
}

/** Statut de l'appareil (enregistrement + licence), voir DeviceRepository.fetchStatus. */
internal suspend fun deviceCheck(viewModel: SplashViewModel): String = viewModel.deviceRepository.fetchStatus()

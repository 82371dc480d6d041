/*
 * Polls every 150ms and stops once the app is marked ready, the home view model's TMDB rows stop
 * loading, or 25 seconds pass on the monotonic clock. It then always marks the app ready.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.main

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import com.jalranor.powtv_mobile.ui.viewmodel.HomeViewModel
import kotlinx.coroutines.delay

internal suspend fun waitForAppReady(homeViewModel: HomeViewModel, isAppReady: MutableState<Boolean>) {
    val maxWaitMs = 25000L
    val start = SystemClock.elapsedRealtime()
    while (!isAppReady.value && SystemClock.elapsedRealtime() - start < maxWaitMs && homeViewModel.tmdbRowsLoading.value) {
        delay(150L)
    }
    isAppReady.value = true
}

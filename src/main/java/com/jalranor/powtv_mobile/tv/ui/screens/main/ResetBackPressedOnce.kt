/*
 * Clears the back-pressed-once flag after two seconds; if the coroutine is cancelled first, the
 * flag stays set.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetBackPressedOnce(backPressedOnce: MutableState<Boolean>) {
    delay(2000L)
    backPressedOnce.value = false
}

/*
 * Suspending callback that requests focus on firstFocus and discards any exception the request
 * throws.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class LiveQualityFocusRequest(
    private val firstFocus: FocusRequester
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { firstFocus.requestFocus() }
    }
}

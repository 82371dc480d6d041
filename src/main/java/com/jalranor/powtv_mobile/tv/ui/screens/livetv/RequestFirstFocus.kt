/*
 * Requests focus and discards any exception the request throws, so a failed request stays silent.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import androidx.compose.ui.focus.FocusRequester

internal fun requestFirstFocus(firstFocus: FocusRequester) {
    runCatching { firstFocus.requestFocus() }
}

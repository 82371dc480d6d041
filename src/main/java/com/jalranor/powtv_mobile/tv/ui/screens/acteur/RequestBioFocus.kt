/*
 * Requests focus on the given requester and discards any exception the request throws.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.acteur

import androidx.compose.ui.focus.FocusRequester

internal fun requestBioFocus(focusRequester: FocusRequester) {
    runCatching { focusRequester.requestFocus() }
}

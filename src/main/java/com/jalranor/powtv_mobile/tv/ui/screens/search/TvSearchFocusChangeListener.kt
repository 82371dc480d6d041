/*
 * Mirrors each focus event into shared state, setting the flag to true on gaining focus and to
 * false on losing it.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class TvSearchFocusChangeListener(private val isFocused: MutableState<Boolean>) : (FocusState) -> Unit {
    override fun invoke(f: FocusState) {
        isFocused.value = f.isFocused
    }
}

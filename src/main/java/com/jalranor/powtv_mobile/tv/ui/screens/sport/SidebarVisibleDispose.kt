/*
 * When disposed, it reports the sidebar as visible again by calling onSidebarVisibleChange(true).
 */
package com.jalranor.powtv_mobile.tv.ui.screens.sport

import androidx.compose.runtime.DisposableEffectResult

private class SidebarVisibleDispose(
    private val onSidebarVisibleChange: (Boolean) -> Unit
) : DisposableEffectResult { override fun dispose() = onSidebarVisibleChange(true) }

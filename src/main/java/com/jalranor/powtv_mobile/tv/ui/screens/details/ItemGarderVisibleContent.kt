/*
 * Captures a `LazyItemScope` with composable content so it can later run as a plain composable
 * call.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.details

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ItemGarderVisibleContent (private val content: @Composable LazyItemScope.()-> Unit, private val thisItem: LazyItemScope) {
    /**
     * Runs the content with the stored `thisItem` as its receiver.
     */
    @Composable
    operator fun invoke() = with(thisItem) {
        content(thisItem)
    }
}

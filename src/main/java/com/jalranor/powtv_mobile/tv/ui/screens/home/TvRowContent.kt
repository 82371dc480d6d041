/*
 * Renders one horizontal TV row. Calling the instance lays out a lazy row with fixed side and
 * vertical padding, drops items whose key repeats, and draws each remaining item either inside a
 * focus-watching box or on its own.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Content of a TV row: a horizontally scrolling list of the row items, de-duplicated by [key]
 * when one is given, that reports the index of an item when it gains focus.
 */
internal class TvRowContent<T : Any>(
    private val rowItems: List<T>,
    private val key: ((T) -> Any)?,
    private val itemSpacing: Dp,
    private val onItemFocused: ((Int) -> Unit)?,
    private val content: @Composable (T) -> Unit,
) {
    @Composable
    operator fun invoke() {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 56.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(itemSpacing),
        ) {
            // Lazy list keys must be unique, so items with a repeated key are dropped and the
            // first one is kept; keys a, b, a give two items.
            val safeItems = if (key != null) rowItems.distinctBy(key) else rowItems
            // Keys are looked up by index in the de-duplicated list. When no key function is
            // given, the row falls back to position-based keys.
            val safeKey: ((Int) -> Any)? = key?.let { k -> { index -> k(safeItems[index]) } }
            items(
                count = safeItems.size,
                key = safeKey,
            ) { index ->
                if (index < safeItems.size) {
                    if (onItemFocused != null) {
                        // The box reports focus held by it or by any child. The index it reports
                        // refers to the de-duplicated list, not the original rowItems.
                        Box(
                            modifier = Modifier.onFocusChanged { if (it.hasFocus) onItemFocused(index) },
                            contentAlignment = Alignment.TopStart,
                        ) {
                            content(safeItems[index])
                        }
                    } else {
                        // With no focus callback, no wrapper box is added.
                        content(safeItems[index])
                    }
                }
            }
        }
    }
}

package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import androidx.compose.runtime.MutableState

/**
 * Sets the EPG category filter; Favorites is filtered locally without requesting the category.
 */
internal class EpgCategoryClick(
    private val cat: String,
    private val strFavorites: String,
    private val onRequestCategory: (String) -> Unit,
    private val filter: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The filter is set even for Favorites. Only the category request is skipped.
        filter.value = cat
        if (cat != strFavorites) {
            onRequestCategory(cat)
        }
    }
}

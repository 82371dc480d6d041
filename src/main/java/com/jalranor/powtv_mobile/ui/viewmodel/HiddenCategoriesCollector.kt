package com.jalranor.powtv_mobile.ui.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Applies hidden-category changes: rebuilds the category list, keeps or resets the
 * selected category and reloads the series.
 */
class HiddenCategoriesCollector(private val viewModel: SeriesViewModel) : FlowCollector<Triple<Set<String>, List<String>, Int>> {
    override suspend fun emit(value: Triple<Set<String>, List<String>, Int>) {
                val (hiddenIds, rawCats, _) = value
                // Stop the running warm-up and drop cached content first, so nothing built under
                // the previous hidden set is kept or served.
                viewModel.warmUpJob?.cancel()
                viewModel.seriesContentCache.clear()
                viewModel._hiddenCategories.value = hiddenIds
                // Order and visibility of categories are computed on Default (CPU).
                val rawSnapshot = withContext(Dispatchers.Default) {
                    viewModel.collectAll(viewModel._rawSeries) { it ->
                        it.map { s -> s.categoryId to (s.categoryName ?: s.categoryId) }
                    }
                }
                val visible = withContext(Dispatchers.Default) {
                    // Hidden entries are matched against the category name, which falls back to
                    // the id. Duplicate id/name pairs are dropped.
                    rawSnapshot.filter { (_, n) -> n !in hiddenIds }.distinct()
                }
                val hasItems = withContext(Dispatchers.Default) { viewModel.collectAll(viewModel._rawSeries) { it -> it.any { !it.isHidden } } }
                if (visible.isNotEmpty()) {
                    val keys = rawCats.toSet()
                    // Saved order first, then visible categories missing from it.
                    val ordered = withContext(Dispatchers.Default) {
                        val names = visible.map { (_, n) -> n }
                        // Saved names no longer visible are dropped. For example, saved [B, A, Z]
                        // with visible [A, C, B] gives [B, A, C].
                        rawCats.filter { it in names } + names.filter { it !in keys }
                    }
                    viewModel._categories.value = listOf("Reprendre", "Favoris") + viewModel.traktCategories() + listOf("All") + ordered
                } else if (hasItems) {
                    // No visible category but series exist: only the fixed categories and "All".
                    viewModel._categories.value = listOf("Reprendre", "Favoris") + viewModel.traktCategories() + listOf("All")
                    viewModel._selectedCategory.value = "All"
                    viewModel.loadSeries("All", hiddenIds)
                    // Returning here skips the warm-up, as there are no ordered categories to
                    // pre-warm.
                    return
                } else {
                    viewModel._categories.value = emptyList()
                    viewModel._selectedCategory.value = "All"
                    viewModel.loadSeries("All", hiddenIds)
                    return
                }
                // Keep the selected category unless it has just been hidden (then fall back to "All").
                var selectedCat = viewModel._selectedCategory.value
                // The fixed categories are kept even if their names appear in the hidden set.
                val hasSelected = selectedCat in setOf("All", "Reprendre", "Favoris", "Trakt liste", "Trakt historique") || selectedCat !in hiddenIds
                if (!hasSelected) selectedCat = "All"
                if (viewModel._selectedCategory.value != selectedCat) viewModel._selectedCategory.value = selectedCat
                viewModel.loadSeries(selectedCat, hiddenIds)
                // Pre-warm every category in the background (see warmUpAllCategories).
                viewModel.warmUpAllCategories(viewModel._categories.value)
    }
}

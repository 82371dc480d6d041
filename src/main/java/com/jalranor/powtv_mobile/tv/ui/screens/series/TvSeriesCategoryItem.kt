/*
 * Draws one compact, full-width category card for the series screen, labelled with the translated
 * category name. Clicking the card asks the view model to select that category.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.series

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.jalranor.powtv_mobile.tv.ui.screens.movies.TvCategoryCard
import com.jalranor.powtv_mobile.ui.viewmodel.SeriesViewModel

/** Carte de la catégorie [idx] ; seule la catégorie choisie porte le requester de la liste. */
@Composable
internal fun TvSeriesCategoryItem(
    categories: List<String>,
    idx: Int,
    selectedCategoryFocusRequester: FocusRequester,
    model: SeriesViewModel,
    selectedCategory: String,
) {
    val category = categories[idx]
    // Only the selected card attaches the requester, so requesting that focus lands on the current
    // category.
    val isSelected = category == selectedCategory
    // The second argument to selectCategory is true only for the two Trakt category names.
    TvCategoryCard(
        title = translateCategoryTv(category),
        subtitle = null,
        isSelected = isSelected,
        onClick = { model.selectCategory(category, category == "Trakt historique" || category == "Trakt liste") },
        modifier = Modifier
            .fillMaxWidth()
            .then(if (isSelected) Modifier.focusRequester(selectedCategoryFocusRequester) else Modifier),
        compact = true,
    )
}

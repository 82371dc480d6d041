package com.jalranor.powtv_mobile.tv.ui.screens.series

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun FocusSortButton(sortButtonFocusRequester: FocusRequester) {
    runCatching { sortButtonFocusRequester.requestFocus() }
}

/**
 * Fait défiler la liste jusqu'à la catégorie choisie puis lui donne le focus ; les 80 ms laissent
 * sa carte, seule à porter le requester, se composer.
 */
internal suspend fun FocusSelectedCategory(
    listState: LazyListState,
    rawCategories: List<String>,
    selectedCategory: String,
    selectedCategoryFocusRequester: FocusRequester,
) {
    // La liste affiche les catégories sans doublons.
    val index = rawCategories.distinct().indexOf(selectedCategory)
    if (index < 0 || index >= listState.layoutInfo.totalItemsCount) return
    listState.scrollToItem(index)
    delay(80)
    runCatching { selectedCategoryFocusRequester.requestFocus() }
}

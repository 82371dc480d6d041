/*
 * Renders the populaires entry at index as a result card inside the caller's lazy item scope.
 * recentes is used only to decide focus wiring, because the recent row owns premierFocus whenever
 * it is shown.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.jalranor.powtv_mobile.data.model.PlaylistItem

/** Accueil recherche vide : carte populaire. */
@Composable
internal fun tvAvantRecherchePopularItem(
    populaires: List<PlaylistItem>,
    recentes: List<String>,
    premierFocus: FocusRequester,
    versFiltres: Modifier,
    onOuvrir: (PlaylistItem) -> Unit,
    itemScope: LazyItemScope,
    index: Int,
): Unit = with(itemScope) {
    // index must lie within populaires or this throws.
    val item = populaires[index]
    // With no recent queries, index 0 gets premierFocus plus versFiltres and index 3 gets only
    // versFiltres. With any recent query, every card gets a plain Modifier.
    val focusM =
        if (recentes.isEmpty() && index == 0) {
            Modifier
                .focusRequester(premierFocus)
                .then(versFiltres)
        } else {
            if (recentes.isEmpty()) versFiltres else Modifier
        }
    TvSearchResultCard(
        item = item,
        modifier = focusM,
        onClick = remember(onOuvrir, item) { { onOuvrir(item) } },
    )
}

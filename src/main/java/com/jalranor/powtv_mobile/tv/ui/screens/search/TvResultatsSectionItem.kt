/*
 * Composes the series part of the search results as a titled row with one result card per entry in
 * sections.series, each opened through onOuvrir.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.SearchViewModel

internal class TvResultatsSectionItem(
    private val sections: SearchViewModel.Sections,
    private val onOuvrir: (PlaylistItem) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        RangeeTv(stringResource(R.string.search_series)) {
            // Iterates by position over the series list, and each click lambda captures its own
            // item, so a click opens the item shown on that card; an empty list adds no cards.
            items(sections.series.size) { index ->
                val item = sections.series[index]
                TvSearchResultCard(
                    item = item,
                    onClick = { onOuvrir(item) }
                )
            }
        }
    }
}

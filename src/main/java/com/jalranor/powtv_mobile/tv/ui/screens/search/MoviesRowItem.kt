/*
 * Renders the matching films as one titled lazy-list entry. Its inner row holds one card per
 * element of sections.films, and each card opens its film through onOuvrir.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.SearchViewModel

/** Item de lazyListScope : rangée des films correspondants. */
internal class MoviesRowItem(
    private val sections: SearchViewModel.Sections,
    private val onOuvrir: (PlaylistItem) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        RangeeTv(titre = stringResource(R.string.search_movies)) {
            // Elements are read by index, so an empty films list gives a titled row with no cards,
            // and with no key given, cards are tracked by position.
            items(
                count = sections.films.size,
            ) { index ->
                val item = sections.films[index]
                TvSearchResultCard(
                    item = item,
                    onClick = remember(onOuvrir, item) { { onOuvrir(item) } },
                )
            }
        }
    }
}

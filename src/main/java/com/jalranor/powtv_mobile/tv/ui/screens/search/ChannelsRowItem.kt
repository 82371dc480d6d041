/*
 * Renders the matching channels as one titled lazy-list entry. Its inner row holds one tile per
 * element of sections.chaines, and each tile opens its channel through onOuvrir.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.SearchViewModel

/** Item de lazyListScope : rangée des chaînes correspondantes. */
internal class ChannelsRowItem(
    private val sections: SearchViewModel.Sections,
    private val onOuvrir: (PlaylistItem) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        RangeeTv(titre = stringResource(R.string.search_channels)) {
            // Elements are read by index, so an empty chaines list gives a titled row with no
            // tiles, and with no key given, tiles are tracked by position.
            items(
                count = sections.chaines.size,
            ) { index ->
                val item = sections.chaines[index]
                TuileChaineTv(
                    item = item,
                    onClick = remember(onOuvrir, item) { { onOuvrir(item) } },
                )
            }
        }
    }
}

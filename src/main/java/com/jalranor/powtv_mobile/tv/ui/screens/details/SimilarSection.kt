/*
 * Shows similar titles as a horizontally scrolling row of cards under a section heading. It reads
 * the list from a State, so the row recomposes whenever that value changes. Clicking a card passes
 * the item's local id and stream type to the caller's callback. It is invoked as one item of an
 * outer lazy list.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.details

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.SimilarUi

/**
 * The "Similar" horizontal carousel. Items are deduplicated by type, local id
 * and title, which also serves as the item key.
 */
internal class SimilarSection(
    private val tmdbSimilar: State<List<SimilarUi>>,
    private val onItemClick: (Int, StreamType) -> Unit,
) {
    context(_: LazyItemScope)
    @Composable
    operator fun invoke() {
        SectionTitle(stringResource(R.string.similar_vein))
        Spacer(Modifier.height(18.dp))
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            contentPadding = PaddingValues(horizontal = 64.dp, vertical = 20.dp),
        ) {
            // Duplicates are removed using the same type-localId-title string that serves as the
            // item key, and distinctBy keeps the first occurrence. Lazy lists need unique keys, so
            // two "MOVIE-12-Dune" entries would otherwise collide.
            val items = tmdbSimilar.value.distinctBy {
                "${it.type}-${it.localId}-${it.title}"
            }
            // The key ties each card to its item across list updates. The remembered click lambda
            // is rebuilt only when the item or the callback changes, so SimilarCard keeps a stable
            // onClick.
            items(items, key = { "${it.type}-${it.localId}-${it.title}" }) { item ->
                val onClick = remember(item, onItemClick) {
                    { onItemClick(item.localId, item.type) }
                }
                // Prefers the backdrop image and falls back to the poster; it is null only when
                // both are missing.
                SimilarCard(
                    title = item.title,
                    backdropUrl = item.backdropUrl ?: item.posterUrl,
                    annee = item.annee,
                    saga = item.saga,
                    onClick = onClick,
                )
            }
        }
        // Trailing gap that separates this carousel from whatever section follows it.
        Spacer(Modifier.height(44.dp))
    }
}

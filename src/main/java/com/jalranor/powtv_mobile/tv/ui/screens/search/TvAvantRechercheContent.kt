/*
 * Shows popular items before a search as a lazy list item: a heading over a horizontal row of
 * posters, each opened through onOuvrir on click. With no recent searches, the column takes
 * enHaut, the first poster gets premierFocus and the last poster gets versFiltres.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.tv.R

internal class TvAvantRechercheContent(
    private val recentes: List<String>,
    private val enHaut: Modifier,
    private val populaires: List<PlaylistItem>,
    private val premierFocus: FocusRequester,
    private val versFiltres: Modifier,
    private val onOuvrir: (PlaylistItem) -> Unit,
) {

    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            modifier = if (recentes.isEmpty()) enHaut else Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TitreRangee(stringResource(R.string.search_popular))
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Items are indexed rather than keyed, so the focus rules below can test the first
                // and last positions; an empty populaires list renders only the heading.
                items(populaires.size) { index ->
                    val jeu = populaires[index]
                    // Height is 1.5 times PosterWidth; with a single poster, index 0 is also the
                    // last, so it takes both premierFocus and versFiltres when recentes is empty.
                    IllustrationPoster(
                        jeu = jeu,
                        modifier = Modifier.width(PosterWidth)
                            .focusRequester(if (index == 0 && recentes.isEmpty()) premierFocus else FocusRequester.Default)
                            .focusProperties {
                                // Pressing up from the first poster is cancelled whatever recentes
                                // holds, so focus cannot leave the row upward there; other posters
                                // keep default up navigation.
                                if (index == 0) up = FocusRequester.Cancel
                            }
                            .then(
                                if (index == populaires.size - 1 && recentes.isEmpty()) versFiltres else Modifier
                            ),
                        largeur = PosterWidth,
                        hauteur = PosterWidth * 1.5f,
                        onClick = { onOuvrir(jeu) },
                    )
                }
            }
        }
    }
}

/*
 * Builds the scrollable details list for the current playlist item. The constructor takes state
 * holders, focus requesters and callbacks from the caller, and Content() reads them to add the
 * sections in a fixed order. Sources come first for non-series items and after the seasons block
 * for series, so renderSources is defined once and called in only one of those two places. The
 * episode, cast, similar and cross-profile sections are each added only when their list is
 * non-empty, and the info sheet always comes last. Because each State's .value is read during
 * composition, a change to any of these holders recomposes the list.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.details

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.tv.material3.Text

import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.DetailsViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.EpisodeUi
import com.jalranor.powtv_mobile.ui.viewmodel.PersonUi
import com.jalranor.powtv_mobile.ui.viewmodel.SimilarUi

/**
 * Rend le [LazyColumn] scrollable contenant toutes les sections
 * (sources, saisons+épisodes, cast, similaires, recos croisées, fiche).
 */
internal class DetailsColumnContent(
    private val columnScope: ColumnScope,
    private val listState: LazyListState,
    private val allSources: List<PlaylistItem>,
    private val currentItem: PlaylistItem,
    private val viewModel: DetailsViewModel,
    private val seasons: State<List<Int>>,
    private val episodesWatchedSummary: State<Pair<Int, Int>>,
    private val selectedSeason: State<Int>,
    private val episodes: State<List<EpisodeUi>>,
    private val resumeEpisodeId: State<Int?>,
    private val focusEpisodes: MutableMap<Int, FocusRequester>,
    private val dernierEpisodeFocus: MutableState<Int?>,
    private val tmdbBackdropUrl: State<String?>,
    private val tmdbPosterUrl: State<String?>,
    private val onPlayEpisode: (streamId: String, xtreamId: Int, containerExt: String, seasonNumber: Int) -> Unit,
    private val context: Context,
    private val tmdbCast: State<List<PersonUi>>,
    private val onActeurClick: (PersonUi) -> Unit,
    private val tmdbSimilar: State<List<SimilarUi>>,
    private val onItemClick: (streamId: Int, streamType: StreamType) -> Unit,
    private val crossProfileAlternates: State<List<DetailsViewModel.CrossProfileAlternate>>,
    private val contenuAuFocus: MutableState<Boolean>
) {
    /**
     * Composes one LazyColumn and writes contenuAuFocus from its focus changes. hasFocus is true
     * whenever the list or any child inside it holds focus.
     */
    @Composable
    fun Content() {
        // onPreviewKeyEvent returns false, so no key event is consumed here and every key still
        // reaches the cards inside the list.
        LazyColumn(
            state = listState,
            modifier = with(columnScope) {
                // weight is an extension on ColumnScope, so the stored scope is needed to call it.
                // weight(1f) makes the list take the height left over by its siblings in the
                // parent Column.
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
            }
                .onFocusChanged { contenuAuFocus.value = it.hasFocus }
                .onPreviewKeyEvent { false },
            contentPadding = PaddingValues(top = 12.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            userScrollEnabled = true
        ) {

            // Définition de la section sources (partagée entre les triggers pre/post saisons)
            val renderSources: LazyListScope.() -> Unit = {
                itemGarderVisible {
                    SectionTitle(stringResource(R.string.available_sources))
                    Spacer(Modifier.height(18.dp))
                    // A horizontal row sits inside the vertical list. Its 64.dp side padding
                    // matches the padding on the no-other-source message below it.
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 64.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Cards are keyed by localId so each card keeps its identity across
                        // recompositions. Lazy lists reject duplicate keys, so two sources with
                        // the same localId would fail at runtime.
                        items(allSources, key = { it.localId }) { item ->
                            val isActive = item.localId == currentItem.localId
                            // isActive marks the card whose localId equals currentItem. Clicking
                            // that card does nothing, while any other card calls
                            // viewModel.selectSource with its own localId.
                            SourceCard(
                                item = item,
                                isActive = isActive,
                                onClick = {
                                    // Une autre source remplace la fiche affichée.
                                    if (!isActive) viewModel.selectSource(item.localId)
                                }
                            )
                        }
                    }
                    // Affiche un message si l'utilisateur n'a pas d'autres sources pour ce contenu
                    if (allSources.size <= 1) {
                        // The check uses <= 1, so it covers both an empty list and a list that
                        // holds only the current source. For example, with one source the single
                        // card is shown and this message appears under it.
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = stringResource(R.string.no_other_source),
                            modifier = Modifier.padding(horizontal = 64.dp),
                            color = TextMuted,
                            fontSize = 13.sp
                        )
                    }
                    // The 44.dp spacer separates the sources block from the next section.
                    Spacer(Modifier.height(44.dp))
                }
            }

            // Sources en priorité avant les épisodes de saisons pour les films
            if (currentItem.streamType != StreamType.SERIES) {
                // Any stream type other than SERIES, such as a film, gets its sources right at the
                // top of the list.
                renderSources()
            }

            // Section saisons et épisodes (affichée uniquement pour les séries)
            if (currentItem.streamType == StreamType.SERIES && seasons.value.isNotEmpty()) {
                // A series with an empty seasons list skips this block. Its sources are still
                // added below.
                itemGarderVisible {
                    // Builds the episodes section from the series state and callbacks, then
                    // composes it by calling invoke() inside the with block.
                    with(EpisodesSectionContent(
                        seasons = seasons,
                        selectedSeason = selectedSeason,
                        viewModel = viewModel,
                        resumeEpisodeId = resumeEpisodeId,
                        episodes = episodes,
                        focusEpisodes = focusEpisodes,
                        dernierEpisodeFocus = dernierEpisodeFocus,
                        tmdbBackdropUrl = tmdbBackdropUrl,
                        tmdbPosterUrl = tmdbPosterUrl,
                        currentItem = currentItem,
                        onPlayEpisode = onPlayEpisode,
                        context = context,
                        episodesWatchedSummary = episodesWatchedSummary
                    )) { invoke() }
                }
            }

            // Sources après les épisodes pour les séries
            if (currentItem.streamType == StreamType.SERIES) {
                // For a series with seasons, the order becomes episodes, then sources, then the
                // remaining sections.
                renderSources()
            }

            // Section casting (affichée uniquement si les données TMDB sont disponibles)
            if (tmdbCast.value.isNotEmpty()) {
                // The .value check decides whether the item exists at all. An empty cast list adds
                // no item, so no empty title is left in the list.
                itemGarderVisible {
                    CastSection(
                        tmdbCast = tmdbCast,
                        onActeurClick = onActeurClick
                    )
                }
            }

            // Section contenus similaires (affichée uniquement si les données TMDB sont disponibles)
            if (tmdbSimilar.value.isNotEmpty()) {
                itemGarderVisible {
                    // The trailing () calls the object that SimilarSection returns. The call is
                    // made only when the similar list is non-empty.
                    SimilarSection(
                        tmdbSimilar = tmdbSimilar,
                        onItemClick = onItemClick
                    )()
                }
            }

            // Section recommandations croisées depuis les autres profils
            if (crossProfileAlternates.value.isNotEmpty()) {
                // Alternates from other profiles are shown only when at least one exists. Actions
                // on them go through the same viewModel.
                itemGarderVisible {
                    CrossProfileSection(
                        alternates = crossProfileAlternates,
                        viewModel = viewModel
                    )
                }
            }

            // Fiche technique du contenu en dernier
            itemGarderVisible {
                // This item is added unconditionally. Even if every optional section above is
                // missing, the list still ends with the item's info sheet.
                ItemInfoSection(currentItem = currentItem)
            }
        }
    }
}

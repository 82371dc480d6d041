/*
 * Composes the TV search tab from several view-model flows: the query, flat results, grouped
 * sections, a spelling correction, recent and popular lists, and the selected type filter. The
 * text field sends each keystroke to the view model, and the screen then picks one of four bodies
 * from the current state. Opening a result first tells the view model to remember the search, then
 * routes by stream type to the caller's movie, series or live callback. Three focus requesters
 * link the field, the filter row and the first result.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.components.CustomTvTextField
import com.jalranor.powtv_mobile.ui.viewmodel.SearchViewModel

/**
 * Onglet Recherche : champ de saisie, filtres par type, puis soit l'accueil de la recherche
 * (récentes, populaires), soit les résultats par section (« Tout ») ou en grille (un type).
 * Un film s'ouvre par son URL et son localId, une série par son localId, une chaîne se lit.
 */
@Composable
fun TvSearchScreen(
    onOpenMovie: (String, Int) -> Unit,
    onOpenSeries: (Int) -> Unit,
    onPlayLiveChannel: (String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: SearchViewModel = hiltViewModel(),
) {
    val query by viewModel.searchQuery.collectAsState()
    val results by viewModel.searchResults.collectAsState()
    val sections by viewModel.sections.collectAsState()
    val correction by viewModel.correction.collectAsState()
    val recentes by viewModel.recentes.collectAsState()
    val populaires by viewModel.populaires.collectAsState()
    // This is kept as a State object instead of a delegated value because the filter items are
    // given the State itself.
    val selectedFilter = viewModel.selectedFilter.collectAsState()
    // The requesters are remembered so the same instances survive recomposition. Each must be
    // attached to a focusable node before requestFocus is called on it.
    val searchFocus = remember { FocusRequester() }
    val filtresFocus = remember { FocusRequester() }
    val premierFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    // memoriserRecherche runs before navigating, for every kind of result. A movie needs both its
    // stream URL and localId, a series only its localId, and a channel only its URL.
    val ouvrir: (PlaylistItem) -> Unit = { item ->
        viewModel.memoriserRecherche()
        when (item.streamType) {
            StreamType.LIVE -> onPlayLiveChannel(item.streamUrl)
            StreamType.MOVIE -> onOpenMovie(item.streamUrl, item.localId)
            StreamType.SERIES -> onOpenSeries(item.localId)
        }
    }
    // The null key stands for the All filter; the other three map one-to-one onto StreamType.
    val filtres = listOf(
        null to stringResource(R.string.search_all),
        StreamType.LIVE to stringResource(R.string.search_channels),
        StreamType.MOVIE to stringResource(R.string.search_movies),
        StreamType.SERIES to stringResource(R.string.search_series),
    )

    Column(modifier.fillMaxSize().background(BgBase).padding(start = 48.dp, top = 24.dp, end = 48.dp)) {
        CustomTvTextField(
            value = query,
            onValueChange = viewModel::onSearchQueryChanged,
            placeholder = stringResource(R.string.search_movie_series_channel),
            leadingIcon = Icons.Default.Search,
            modifier = Modifier.fillMaxWidth().focusRequester(searchFocus),
            focusInitial = true,
        )
        // The filter item content receives both focus requesters, the view model and the
        // selected-filter State, and is invoked once per index in the row below.
        val filtre = TvSearchScreenFilterItem(filtres, filtres, filtresFocus, viewModel, selectedFilter, searchFocus)
        LazyRow(Modifier.padding(vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(filtres.size) { filtre(this, it, currentComposer, 0) }
        }
        // Haut depuis la première rangée : retour aux filtres.
        val versFiltres = Modifier.onPreviewKeyEvent(TvFiltersUpKeyHandler(this, filtresFocus))
        val enHaut = Modifier.padding(top = 4.dp)
        // The order of these branches matters. A blank query shows the pre-search home even though
        // results are then empty, so only a non-blank query with no results reaches the no-result
        // branch. When there are results, no filter means grouped sections and a chosen type means
        // a flat grid.
        when {
            query.isBlank() -> LazyColumn(state = listState, contentPadding = PaddingValues(bottom = 48.dp)) {
                // The recent-searches block is skipped when the list is empty, which makes the
                // popular block the first item.
                if (recentes.isNotEmpty()) item {
                    tvAvantRechercheColumn(enHaut, recentes, premierFocus, versFiltres, viewModel::onSearchQueryChanged, viewModel::effacerRecentes, this)
                }
                item { with(TvAvantRechercheContent(recentes, enHaut, populaires, premierFocus, versFiltres, ouvrir)) { invoke() } }
            }
            results.isEmpty() -> Column {
                Text(stringResource(R.string.no_result), color = TextSec, fontSize = 16.sp, modifier = Modifier.padding(12.dp))
                // Orthographe proposée par le moteur : un clic relance la recherche avec elle.
                correction?.let { PiluleTv(it, Icons.Default.Search, Modifier.padding(start = 12.dp)) { viewModel.onSearchQueryChanged(it) } }
            }
            selectedFilter.value == null -> LazyColumn(state = listState, contentPadding = PaddingValues(bottom = 48.dp)) {
                item { with(ResultatsTitre(query)) { invoke() } }
                // The best-result item gets premierFocus, the scroll state and the up-key handler,
                // and it is absent when there is no best match.
                sections.meilleur?.let { meilleur -> item { BestResultItem(meilleur, premierFocus, versFiltres, scope, listState, ouvrir)(this) } }
                // Each section row is added only when it has items, so no empty titled row
                // appears.
                if (sections.chaines.isNotEmpty()) item { ChannelsRowItem(sections, ouvrir)(this) }
                if (sections.films.isNotEmpty()) item { MoviesRowItem(sections, ouvrir)(this) }
                if (sections.series.isNotEmpty()) item { with(TvResultatsSectionItem(sections, ouvrir)) { invoke() } }
            }
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(PosterWidth + 16.dp),
                state = gridState,
                contentPadding = PaddingValues(12.dp, 12.dp, 12.dp, 48.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // Adaptive columns need at least PosterWidth plus 16dp, which is 156dp each. A
                // 936dp-wide grid therefore gets 6 columns, with any spare width spread among
                // them.
                val carte = TvSearchScreenResultItem(results, premierFocus, gridState, scope, ouvrir)
                // Keying items by localId keeps scroll and focus tied to the same result across
                // updates. Compose rejects duplicate keys, so each localId must be unique within
                // results.
                items(results.size, key = { results[it].localId }) { carte(this, it, currentComposer, 0) }
            }
        }
    }
}

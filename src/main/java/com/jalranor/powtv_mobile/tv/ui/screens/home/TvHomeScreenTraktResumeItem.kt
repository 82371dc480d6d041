package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.components.TvLandscapePosterCard
import com.jalranor.powtv_mobile.ui.viewmodel.HomeViewModel
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Adds the continue-watching row as one item of the outer list. Both snapToRow and indexCible get
 * the section name "trakt_resume"; keep the two strings identical.
 */
private fun LazyListScope.traktResumeItem(
    scope: CoroutineScope,
    listState: LazyListState,
    rowTrailingPx: Int,
    snapJob: AtomicReference<Job>,
    sectionKeys: State<List<String>>,
    lastFocusedSection: MutableState<String>,
    lastFocusedIndex: MutableState<Int>,
    traktResumeFirstFocus: FocusRequester,
    userFocused: MutableState<Boolean>,
    traktResume: State<List<HomeViewModel.TraktResumeUi>>,
    viewModel: HomeViewModel,
    landscapeCardWidth: Float,
    onHeroFocus: (HeroInfo, Boolean) -> Unit,
    onPlaySeries: (streamUrl: String, tmdbId: Int, seriesName: String, posterUrl: Int) -> Unit,
    onPlayMovie: (streamUrl: String, tmdbId: Int) -> Unit,
    onOpenSeries: (watchlistPosterClick: Int) -> Unit,
    onOpenMovie: (watchlistPosterClick: Int) -> Unit,
) {
    item {
        // Only the card whose index equals the saved index for this section gets
        // traktResumeFirstFocus, so focus can return to that card. indexOf compares by equality
        // and takes the first match.
        TvRow(
            title = stringResource(R.string.trakt_continue),
            items = traktResumeList(traktResume),
            key = { it.item.localId },
            spacing = 18.dp,
            onRowFocus = {
                snapToRow(scope, snapJob, userFocused, lastFocusedSection, sectionKeys, listState, rowTrailingPx, "trakt_resume")
            },
            onChildFocus = { index -> lastFocusedIndex.value = index },
            // Landscape posters
            itemContent = {
                RowCardWrapper(
                    childFocusRequester = if (traktResumeList(traktResume).indexOf(it) == indexCible(lastFocusedSection, lastFocusedIndex, "trakt_resume")) traktResumeFirstFocus else null,
                    hero = toHero(it.item),
                    onHeroFocus = onHeroFocus,
                    content = {
                        TvLandscapePosterCard(
                            title = it.item.name,
                            backdropUrl = it.item.bestArtwork(),
                            isContinueWatching = true,
                            progress = it.progress,
                            episodeLabel = traktResumeEpisodeLabel(it.item),
                            episodeCode = it.detail,
                            episodeTitle = it.episodeTitle,
                            cardWidth = landscapeCardWidth,
                            modifier = Modifier,
                            onClick = {
                                scope.launch {
                                    // This runs in scope after the click handler has returned. If
                                    // scope is cancelled first, nothing plays or opens.
                                    val stream = viewModel.getBestResumeStream(it.item.localId)
                                    // With no stream found, the card opens the detail screen by
                                    // localId instead of playing.
                                    if (stream != null) {
                                        // The list item's streamType picks series or movie
                                        // playback, not anything on the stream.
                                        if (it.item.streamType == StreamType.SERIES) {
                                            onPlaySeries(
                                                stream.url,
                                                stream.seriesTmdbId,
                                                stream.seriesName,
                                                stream.posterUrl,
                                            )
                                        } else {
                                            // The stream's tmdbId is used when present; otherwise
                                            // the item's own tmdbId is used.
                                            onPlayMovie(stream.url, stream.tmdbId ?: it.item.tmdbId)
                                        }
                                    } else if (it.item.streamType == StreamType.SERIES) {
                                        onOpenSeries(it.item.localId)
                                    } else {
                                        onOpenMovie(it.item.localId)
                                    }
                                }
                            },
                        )
                    },
                )
            },
        )
    }
}

/**
 * Reading .value during composition makes the reader recompose when the list changes. The row and
 * indexOf each read the list as it is at that moment.
 */
private fun traktResumeList(
    traktResume: State<List<HomeViewModel.TraktResumeUi>>,
): List<HomeViewModel.TraktResumeUi> {
    return traktResume.value
}

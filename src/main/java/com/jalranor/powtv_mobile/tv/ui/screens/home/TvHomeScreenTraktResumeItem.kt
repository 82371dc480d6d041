/*
 * Builds the continue-watching row of the TV home list as one lazy item holding a TvRow of
 * landscape cards fed from the view model's resume entries. Focusing the row calls snapToRow with
 * the "trakt_resume" key, and moving through the cards overwrites the shared lastFocusedIndex. The
 * card whose position equals indexCible for that key gets traktResumeFirstFocus. A click starts a
 * coroutine that resumes playback through TraktResumePlayback. Small helpers pick the card artwork
 * and pull a season and episode badge from the entry name.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.components.TvLandscapePosterCard
import com.jalranor.powtv_mobile.ui.viewmodel.HomeViewModel
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * lastFocusedIndex is one state shared with other callers, and this row overwrites it on every
 * index change without checking lastFocusedSection.
 */
private fun LazyListScope.traktResumeItem(
    scope: CoroutineScope,
    listState: LazyListState,
    rowTrailingPx: Int,
    snapJob: AtomicReference<Job?>,
    sectionKeys: State<List<String>>,
    lastFocusedSection: MutableState<String>,
    lastFocusedIndex: MutableState<Int>,
    traktResumeFirstFocus: FocusRequester,
    userFocused: MutableState<Boolean>,
    traktResume: State<List<HomeViewModel.TraktResumeUi>>,
    viewModel: HomeViewModel,
    landscapeCardWidth: Float,
    onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    onPlaySeries: (streamUrl: String, localId: Int, seriesId: String, episodeId: Int) -> Unit,
    onPlayMovie: (streamUrl: String, localId: Int) -> Unit,
    onOpenSeries: (watchlistPosterClick: Int) -> Unit,
    onOpenMovie: (watchlistPosterClick: Int) -> Unit,
) {
    // The list is read from traktResume.value inside this composable item, so the row recomposes
    // when the resume list changes, and the lazy item is emitted even when that list is empty.
    item {
        // Cards are located with indexOf, so among equal entries only the first position can match
        // indexCible and receive traktResumeFirstFocus, and every other card gets a null
        // requester.
        TvRow(
            title = stringResource(R.string.trakt_continue),
            items = traktResumeList(traktResume),
            itemLabel = { it.item.localId },
            itemSpacing = 18.dp,
            onFocus = {
                snapToRow(scope, snapJob, userFocused, lastFocusedSection, sectionKeys, listState, rowTrailingPx, "trakt_resume")
            },
            onIndexChanged = { index -> lastFocusedIndex.value = index },
            // Landscape posters
            content = {
                RowCardWrapper(
                    requester = if (traktResumeList(traktResume).indexOf(it) == indexCible(lastFocusedSection, lastFocusedIndex, "trakt_resume")) traktResumeFirstFocus else null,
                    info = it.item.toHero(),
                    onFocus = onHeroFocus,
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
                                    // A new TraktResumePlayback is built for each click with the
                                    // clicked entry, and because it runs in scope, cancelling that
                                    // scope also cancels a resume still in progress.
                                    TraktResumePlayback(viewModel, it, onPlaySeries, onPlayMovie, onOpenSeries, onOpenMovie).resume()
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
 * Reads the state's current value on every call, so a read made during composition subscribes the
 * caller to later changes.
 */
private fun traktResumeList(
    traktResume: State<List<HomeViewModel.TraktResumeUi>>,
): List<HomeViewModel.TraktResumeUi> {
    return traktResume.value
}

/** Image paysage d'une entrée : son fond, sinon son logo. */
private fun PlaylistItem.bestArtwork(): String? =
    backdropUrl?.takeIf { it.isNotBlank() } ?: logoUrl?.takeIf { it.isNotBlank() }

/**
 * The season code takes one or two digits and the episode one to three, in either letter case,
 * with optional spaces between them. For example, "Show s01 e005" gives "S1 · E5" because toInt
 * drops leading zeros, and only the first match in the name is used.
 */
private val CodeEpisode = Regex("""[Ss](\d{1,2})\s*[Ee](\d{1,3})""")

/** Pastille « S1 · E2 » quand le nom de l'entrée porte le numéro d'épisode. */
private fun traktResumeEpisodeLabel(item: PlaylistItem): String? =
    CodeEpisode.find(item.name)?.let { "S${it.groupValues[1].toInt()} · E${it.groupValues[2].toInt()}" }

/*
 * Renders a series' episodes section: a title row with a watched/total badge, a horizontal row of
 * season chips, and a horizontal row of episode cards. EpisodesSectionContent holds State handles
 * and callbacks, and its invoke reads them during composition, so a change to any of them
 * recomposes the section. Each row has its own remembered list state and a LaunchedEffect built
 * from that state. Item rendering is handed to seasonItemContent and episodeItemContent, which
 * receive the same list that supplied the row's item count and keys.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.details

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.DetailsViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.EpisodeUi

/**
 * Holds the section's inputs; it keeps no state of its own beyond these references.
 */
class EpisodesSectionContent(
    private val seasons: State<List<Int>>,
    private val selectedSeason: State<Int>,
    private val viewModel: DetailsViewModel,
    private val resumeEpisodeId: State<Int?>,
    private val episodes: State<List<EpisodeUi>>,
    private val focusEpisodes: MutableMap<Int, androidx.compose.ui.focus.FocusRequester>,
    private val dernierEpisodeFocus: MutableState<Int?>,
    private val tmdbBackdropUrl: State<String?>,
    private val tmdbPosterUrl: State<String?>,
    private val currentItem: PlaylistItem,
    private val onPlayEpisode: (streamId: String, extension: Int, title: String, resumeSecs: Int) -> Unit,
    private val context: Context,
    private val episodesWatchedSummary: State<Pair<Int, Int>>
) {
    /**
     * Operator extension on LazyItemScope, so the section is composed from inside a lazy list
     * item.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) { 
            SectionTitle(stringResource(R.string.episodes))

            // Destructured each recomposition; the first value is the watched count, the second
            // the total.
            val (watchedCount, totalCount) = episodesWatchedSummary.value
            // Watched/total badge, highlighted once every episode has been watched
            if (totalCount > 0) {
                // Uses >= rather than ==, so 12/12 and 13/12 both count as fully watched, while
                // 3/10 keeps the secondary colour with no check icon.
                val isFullyWatched = watchedCount >= totalCount
                val badgeColor = if (isFullyWatched) Color(0xFF4AE080) else TextSecondary
                Row(
                    modifier = Modifier
                        .background(
                            color = if (isFullyWatched) Color(0x1F4AE080) else Color(0x14FFFFFF),
                            shape = RoundedCornerShape(50)
                        )
                        .border(
                            width = 1.dp,
                            color = badgeColor.copy(alpha = 0.35f),
                            shape = RoundedCornerShape(50)
                        )
                        .padding(horizontal = 11.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (isFullyWatched) {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(13.dp),
                            tint = badgeColor
                        )
                    }
                    Text(
                        text = "$watchedCount/$totalCount",
                        color = badgeColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
        
        Spacer(Modifier.height(10.dp))
        
        // Remembered by call position; this call and the episode one below must keep their order,
        // or each row would pick up the other's scroll state.
        val seasonListState = androidx.compose.foundation.lazy.rememberLazyListState()
        // Restarts the block whenever the selected season or the season list changes, cancelling
        // any run still in progress.
        LaunchedEffect(
            selectedSeason.value,
            seasons.value,
            block = { scrollToSelectedSeason(seasons, selectedSeason, seasonListState) }
        )

        LazyRow(
            state = seasonListState,
            contentPadding = PaddingValues(horizontal = 64.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Lazy keys must be unique, so duplicate season numbers are removed first, e.g. [1, 1,
            // 2] becomes [1, 2] with count 2; the key lambda and the item content both index this
            // same deduplicated list.
            val distinctSeasons = seasons.value.distinct()
            items(
                count = distinctSeasons.size,
                key = { index ->
                    distinctSeasons[index]
                },
                itemContent = SeasonButtonContent(
                    items = distinctSeasons,
                    viewModel = viewModel,
                    selectedSeason = selectedSeason
                ).let { contenu -> { contenu(this, it) } }
            )
        }
        Spacer(Modifier.height(8.dp))

        // Separate state, so scrolling the episode row does not move the season row.
        val episodeListState = androidx.compose.foundation.lazy.rememberLazyListState()
        // Keyed on the list size, not its contents, so swapping in a list of the same length does
        // not restart the block.
        LaunchedEffect(
            selectedSeason.value,
            episodes.value.size,
            block = { scrollToResumeEpisode(resumeEpisodeId, episodes, episodeListState) }
        )

        LazyRow(
            state = episodeListState,
            contentPadding = PaddingValues(horizontal = 64.dp, vertical = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Read once, so the count, the keys and the item content all see the same snapshot of
            // the list.
            val episodeList = episodes.value
            items(
                count = episodeList.size,
                key = { index ->
                    val episode = episodeList[index]
                    "${episode.season}_${episode.episodeNum}_${episode.id}"
                },
                itemContent = EpisodeItemContent(
                    items = episodeList,
                    focusEpisodes = focusEpisodes,
                    dernierEpisodeFocus = dernierEpisodeFocus,
                    currentItem = currentItem,
                    viewModel = viewModel,
                    onPlayEpisode = onPlayEpisode,
                    context = context,
                    tmdbBackdropUrl = tmdbBackdropUrl,
                    tmdbPosterUrl = tmdbPosterUrl
                ).let { contenu -> { contenu(this, it) } }
            )
        }
        Spacer(Modifier.height(44.dp))
    }
}

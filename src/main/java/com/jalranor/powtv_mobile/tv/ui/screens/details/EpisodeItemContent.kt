/*
 * Renders one episode row of a lazy list from its index. For the episode at that index it creates
 * a focus requester and registers it in a shared map keyed by episode id while the row is
 * composed. When the row gains focus it writes the episode id into shared state. It then passes
 * the title, image, watch status and two action objects to EpisodeCard.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.details

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.DetailsViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.EpisodeUi

internal class EpisodeItemContent(
    private val items: List<EpisodeUi>,
    private val focusEpisodes: MutableMap<Int, FocusRequester>,
    private val dernierEpisodeFocus: MutableState<Int?>,
    private val currentItem: PlaylistItem,
    private val viewModel: DetailsViewModel,
    private val onPlayEpisode: (String, Int, String, Int) -> Unit,
    private val context: android.content.Context,
    private val tmdbBackdropUrl: State<String?>,
    private val tmdbPosterUrl: State<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items; an index outside that range throws
        // IndexOutOfBoundsException.
        val episode = items[index]
        // A missing episode number becomes 0, and that value feeds both the card index and the
        // fallback title.
        val episodeNumber = episode.episodeNum ?: 0
        // Keyed on the episode id, so the requester survives recomposition but is replaced if this
        // slot starts showing a different episode.
        val focusRequester = remember(episode.id) { FocusRequester() }

        // The map entry lives only as long as the row is composed: when the row leaves composition
        // the entry is removed, so the map holds requesters for composed rows only.
        DisposableEffect(episode.id) {
            focusEpisodes[episode.id] = focusRequester
            onDispose { focusEpisodes.remove(episode.id) }
        }

        val focusModifier = Modifier
            .focusRequester(focusRequester)
            .onFocusChanged { focusState ->
                if (focusState.isFocused) {
                    // Only gaining focus writes here; losing focus leaves the value alone, so the
                    // state keeps the most recently focused episode id.
                    dernierEpisodeFocus.value = episode.id
                }
            }

        EpisodeCard(
            index = episodeNumber,
            title = titreEpisode(episode.title).ifBlank { stringResource(R.string.episode_n, episodeNumber) },
            season = episode.season,
            // Fall back to the TMDB backdrop, then the TMDB poster, then the item logo
            imageUrl = episode.imageUrl ?: tmdbBackdropUrl.value
                ?: tmdbPosterUrl.value
                ?: currentItem.logoUrl,
            watched = episode.watched,
            progress = episode.progress,
            modifier = focusModifier,
            onPlay = PlayEpisodeAction(viewModel, episode, onPlayEpisode, currentItem),
            onContext = ToggleWatchedAction(viewModel, episode, context),
        )
    }
}

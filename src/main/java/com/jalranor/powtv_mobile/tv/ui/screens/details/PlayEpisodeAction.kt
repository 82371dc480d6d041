/*
 * Play action that asks the view model for the episode's URL and passes it to onPlayEpisode with
 * the item and episode ids only when a URL is returned.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.details

import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.ui.viewmodel.DetailsViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.EpisodeUi

internal class PlayEpisodeAction(
    private val viewModel: DetailsViewModel,
    private val episode: EpisodeUi,
    private val onPlayEpisode: (url: String, localId: Int, itemId: String, episodeId: Int) -> Unit,
    private val currentItem: PlaylistItem,
) : () -> Unit {
    override fun invoke() {
            val url = viewModel.buildEpisodeUrl(episode)
            if (url != null) {
                onPlayEpisode(
                    url,
                    currentItem.localId,
                    currentItem.id ?: "",
                    episode.id,
                )
        }
    }
}

/*
 * Action that toggles an episode's watched state through the view model and then shows a short
 * Toast.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.details

import android.content.Context
import android.widget.Toast
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.DetailsViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.EpisodeUi

internal class ToggleWatchedAction(
    private val viewModel: DetailsViewModel,
    private val episode: EpisodeUi,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
            viewModel.toggleEpisodeWatched(episode)
            // The message is chosen from the captured episode's watched flag: true shows
            // episode_unwatched, and false shows episode_watched.
            Toast.makeText(
                context,
                context.getString(
                    if (episode.watched) R.string.episode_unwatched else R.string.episode_watched,
                ),
                Toast.LENGTH_SHORT,
            ).show()
    }
}

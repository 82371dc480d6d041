package com.jalranor.powtv_mobile.tv.ui.screens.sport

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.jalranor.powtv_mobile.core.R
import com.jalranor.powtv_mobile.data.sport.SportDiffusion
import com.jalranor.powtv_mobile.ui.viewmodel.SportViewModel

/** Lance la lecture de la rediffusion associée à une diffusion (ou signale son absence). */
suspend fun loadSportReplay(
    viewModel: SportViewModel,
    diffusion: SportDiffusion,
    context: Context,
    replay: MutableState<Pair<String, Int>?>,
) {
    val urlReplay = viewModel.urlReplay(diffusion)
    // With no replay URL, only a toast is shown and replay keeps its old value.
    if (urlReplay == null) {
        Toast.makeText(context, context.getString(R.string.sport_replay_unavailable), Toast.LENGTH_SHORT).show()
    } else {
        // Playback is driven by whoever observes replay. It gets the URL paired with the channel's
        // localId.
        replay.value = urlReplay to diffusion.chaine.localId
    }
}

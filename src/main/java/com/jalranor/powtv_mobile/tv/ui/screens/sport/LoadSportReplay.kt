/*
 * Resolves a broadcast's replay URL through the view model, then either passes it to the caller or
 * shows a brief toast saying no replay exists.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.sport

import android.content.Context
import android.widget.Toast

import com.jalranor.powtv_mobile.core.R
import com.jalranor.powtv_mobile.data.sport.SportDiffusion
import com.jalranor.powtv_mobile.ui.viewmodel.SportViewModel

/** Lance la lecture de la rediffusion associée à une diffusion (ou signale son absence). */
suspend fun actionReplay(
    viewModel: SportViewModel,
    diffusion: SportDiffusion,
    context: Context,
    onReplay: (Pair<String, Int>) -> Unit,
) {
    val urlReplay = viewModel.urlReplay(diffusion)
    if (urlReplay == null) {
        Toast.makeText(context, context.getString(R.string.sport_replay_unavailable), Toast.LENGTH_SHORT).show()
    } else {
        // The callback gets the URL first and the channel's local id second, as one Pair.
        onReplay(urlReplay to diffusion.chaine.localId)
    }
}

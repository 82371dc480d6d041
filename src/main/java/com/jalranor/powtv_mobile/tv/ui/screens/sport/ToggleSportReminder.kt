/*
 * Toggles the reminder for one broadcast of an event through the view model, then tells the user
 * with a short toast whether it is now on or off.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.sport

import android.content.Context
import android.widget.Toast

import com.jalranor.powtv_mobile.core.R
import com.jalranor.powtv_mobile.data.sport.SportDiffusion
import com.jalranor.powtv_mobile.data.sport.SportEvenement
import com.jalranor.powtv_mobile.ui.viewmodel.SportViewModel

/** Bascule le rappel d'une diffusion et signale le résultat par un toast. */
suspend fun actionRappel(
    viewModel: SportViewModel,
    evenement: SportEvenement,
    diffusion: SportDiffusion,
    context: Context,
) {
    // The returned flag is the new state: true picks the "set" message, false the "removed" one.
    val actif = viewModel.basculerRappel(evenement, diffusion)
    Toast.makeText(
        context,
        context.getString(if (actif) R.string.reminder_set else R.string.reminder_removed),
        Toast.LENGTH_SHORT,
    ).show()
}

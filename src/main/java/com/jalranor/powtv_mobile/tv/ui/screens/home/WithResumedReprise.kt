/*
 * Handles a resumed external request by marking it as processed and then passing the target entry
 * to launchReprise.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import com.jalranor.powtv_mobile.data.externe.DemandesExternes
import com.jalranor.powtv_mobile.ui.viewmodel.ContinueWatchingUi

class WithResumedReprise(
    private val reprise: DemandesExternes.Reprise,
    private val launchReprise: (ContinueWatchingUi) -> Unit,
    private val cible: ContinueWatchingUi
) : () -> Unit {
    override fun invoke() {
        DemandesExternes.repriseTraitee(reprise)
        launchReprise(cible)
    }
}

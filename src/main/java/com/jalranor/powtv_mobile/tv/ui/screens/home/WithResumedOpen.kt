/*
 * Handles a resumed external request: it marks the request as processed, then opens a series or a
 * movie by id.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import com.jalranor.powtv_mobile.data.externe.DemandesExternes

class WithResumedOpen(
    private val reprise: DemandesExternes.Reprise,
    private val id: Int?,
    private val onOpenSeries: (Int) -> Unit,
    private val onOpenMovie: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        DemandesExternes.repriseTraitee(reprise)
        // A null id or any other type only marks the request.
        if (id != null) when (reprise.type) {
            "SERIES" -> onOpenSeries(id)
            "MOVIE"  -> onOpenMovie(id)
        }
    }
}

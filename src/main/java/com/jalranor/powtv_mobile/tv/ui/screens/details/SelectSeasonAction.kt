/*
 * Wraps one season selection as a no-argument function that forwards that season to the view
 * model's selectSeason.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.details

import com.jalranor.powtv_mobile.ui.viewmodel.DetailsViewModel

private class SelectSeasonAction(
    private val viewModel: DetailsViewModel,
    private val season: Int,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectSeason(season)
    }
}

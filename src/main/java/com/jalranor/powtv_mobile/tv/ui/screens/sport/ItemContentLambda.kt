/*
 * Draws the event card for one list position, passing CarteSportTv the item, the current time and
 * the reminder keys held in State.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.sport

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.jalranor.powtv_mobile.data.sport.SportEvenement
import com.jalranor.powtv_mobile.ui.viewmodel.SportViewModel

private class ItemContentLambda(
    private val items: List<SportEvenement>,
    private val viewModel: SportViewModel,
    private val actions: ActionsSport,
    private val maintenant: State<Long>,
    private val clesRappels: State<Set<String>>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must lie within items, and reading both .value here makes the card recompose
        // whenever either State changes.
        CarteSportTv(items[index], maintenant.value, clesRappels.value, viewModel, actions)
    }
}

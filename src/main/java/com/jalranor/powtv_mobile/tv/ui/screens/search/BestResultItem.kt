/*
 * Renders the top search hit as one lazy-list entry: a title row above a single result card. The
 * card carries the caller's FocusRequester so other code can move focus onto it, then the
 * versFiltres modifier, then a focus listener. Whenever the card gains focus, that listener
 * launches a scroll back to index 0 on the given scope. Clicking the card passes the stored item
 * to onOuvrir.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource

import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.tv.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Item de lazyListScope : "Best result". */
internal class BestResultItem(
    private val item: PlaylistItem,
    private val premierFocus: FocusRequester,
    private val versFiltres: Modifier,
    private val portee: CoroutineScope,
    private val etat: LazyListState,
    private val onOuvrir: (PlaylistItem) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            TitreRangee(stringResource(R.string.search_best))
            // The focus listener is remembered with portee and etat as keys, and the click lambda
            // with onOuvrir and item, so both lambdas survive recomposition and are rebuilt only
            // when a key changes.
            MeilleurResultatTv(
                item = item,
                modifier = Modifier
                    .focusRequester(premierFocus)
                    .then(versFiltres)
                    .onFocusChanged(
                        remember(portee, etat) {
                            { state: FocusState ->
                                // Ramène la liste en haut quand le meilleur résultat prend le focus
                                if (state.isFocused) {
                                    // animateScrollToItem suspends, so it runs in a new coroutine
                                    // on portee, and each focus gain starts another one.
                                    portee.launch { etat.animateScrollToItem(0) }
                                }
                            }
                        }
                    ),
                onClick = remember(onOuvrir, item) { { onOuvrir(item) } },
            )
        }
    }
}

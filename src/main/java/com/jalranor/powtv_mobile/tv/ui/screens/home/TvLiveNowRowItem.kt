/*
 * Shows the live-now row of the TV home screen from the list in directMaintenantState, with one
 * landscape card for each live entry. Focusing the row passes the shared coroutine scope, snapJob,
 * list state and trailing padding to snapToRow under the key "live_now", and each index change is
 * stored in lastFocusedIndexState. indexCible reads that index back with the same key to decide
 * which card holds directFirstFocus, so the two keys must stay identical.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.jalranor.powtv_mobile.core.R
import com.jalranor.powtv_mobile.data.direct.DirectMaintenant
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Ligne « Live Now » des directs en cours. */
internal class TvLiveNowRowItem(
    private val lastFocusedSectionState: MutableState<String>,
    private val sectionKeysState: State<List<String>>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val rowTrailingPx: Int,
    private val snapJob: AtomicReference<Job?>,
    private val lastFocusedIndexState: MutableState<Int>,
    private val directMaintenantState: State<List<DirectMaintenant>>,
    private val userFocusedState: MutableState<Boolean>,
    private val directFirstFocus: FocusRequester,
    private val onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    private val landscapeCardWidth: Float,
    private val onPlayChannel: (String) -> Unit,
    private val maintenantDirectState: State<Long>,
) {
    /**
     * Reads directMaintenantState, maintenantDirectState and the focus states during composition,
     * so a change in any of them recomposes the row.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val liveTitle = stringResource(R.string.live_now_row)
        TvRow(
            title = liveTitle,
            items = directMaintenantState.value,
            itemLabel = { it.chaine.localId },
            onFocus = {
                snapToRow(
                    scope, snapJob, userFocusedState,
                    lastFocusedSectionState, sectionKeysState, listState, rowTrailingPx,
                    "live_now",
                )
            },
            onIndexChanged = { index -> lastFocusedIndexState.value = index },
        ) { item ->
            val liveFirstFocusTarget =
                if (directMaintenantState.value.indexOf(item) ==
                    indexCible(
                        lastFocusedSectionState, lastFocusedIndexState, "live_now",
                    )
                ) {
                    // Only the card whose list position equals indexCible's value gets the
                    // requester, so a value of 2 gives it to the third card. indexOf matches by
                    // equality, so equal entries all report the first one's position.
                    directFirstFocus
                } else {
                    null
                }
            RowCardWrapper(
                requester = liveFirstFocusTarget,
                info = null,
                onFocus = onHeroFocus,
            ) {
                // The stamp comes from maintenantDirectState, and a click passes the channel's
                // streamUrl to onPlayChannel.
                TvCarteDirectAccueil(
                    item = item,
                    stamp = maintenantDirectState.value,
                    cardWidth = landscapeCardWidth,
                    onClick = { onPlayChannel(item.chaine.streamUrl) },
                )
            }
        }
    }
}

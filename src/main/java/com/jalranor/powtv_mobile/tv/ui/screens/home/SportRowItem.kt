/*
 * Renders today's sport events as one item of the TV home screen's lazy list. The invoke extension
 * reads the current event list and builds two remembered callbacks: one snaps the list to this row
 * when the row takes focus, and one stores the focused card index. It passes both to TvRow, which
 * draws each event through TvSportRowContent. The snap callback and the cards share
 * lastFocusedSection, lastFocusedIndex and the snapJob reference with the rest of the home screen.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource

import com.jalranor.powtv_mobile.core.R
import com.jalranor.powtv_mobile.data.sport.SportEvenement
import com.jalranor.powtv_mobile.ui.viewmodel.SportViewModel

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class SportRowItem(
    private val lastFocusedSection: MutableState<String?>,
    private val sectionKeys: State<List<String>>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val rowTrailingPx: Int,
    private val snapJob: AtomicReference<Job?>,
    private val lastFocusedIndex: MutableState<Int>,
    private val sportAujourdhui: State<List<SportEvenement>>,
    private val userFocused: MutableState<Boolean>,
    private val sportFirstFocus: FocusRequester,
    private val onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    private val sportViewModel: SportViewModel,
    private val landscapeCardWidth: Float,
    private val onPlayChannel: (String) -> Unit,
    private val onSportClick: () -> Unit,
    private val maintenantSport: State<Long>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val title = stringResource(R.string.sport_today_row)
        // Reading the State value here ties this composition to the list, so a new event list
        // recomposes the row.
        val list = sportAujourdhui.value
        // Events are labelled by their cle. With no remember keys, TvRow gets the same lambda
        // instance on every recomposition.
        val keySelector = remember {
            { evenement: SportEvenement -> evenement.cle }
        }
        // The callback is rebuilt only when one of the listed holders, the scope or the pixel
        // offset changes. It hands snapToRow the fixed "sport_today" key, with userFocused as the
        // snapping flag and the shared snapJob reference.
        val onSnap = remember(
            lastFocusedSection,
            sectionKeys,
            scope,
            listState,
            rowTrailingPx,
            snapJob,
        ) {
            {
                snapToRow(
                    scope = scope,
                    snapJob = snapJob,
                    snapping = userFocused,
                    sectionKey = lastFocusedSection,
                    rowKeys = sectionKeys,
                    listState = listState,
                    rowTrailingPx = rowTrailingPx,
                    key = "sport_today",
                )
            }
        }
        // Keyed on the MutableState holder itself, so writing a new index does not recreate the
        // lambda. If TvRow reports card 3, lastFocusedIndex becomes 3.
        val onFocusIndex = remember(lastFocusedIndex) {
            { i: Int ->
                lastFocusedIndex.value = i
            }
        }
        TvRow(
            title = title,
            items = list,
            itemLabel = keySelector,
            onFocus = onSnap,
            onIndexChanged = onFocusIndex,
            content = { ev ->
                TvSportRowContent(
                    sportFirstFocus,
                    onHeroFocus,
                    sportAujourdhui,
                    lastFocusedSection,
                    lastFocusedIndex,
                    sportViewModel,
                    landscapeCardWidth,
                    onPlayChannel,
                    onSportClick,
                    maintenantSport,
                )(ev)
            },
        )
    }
}

/*
 * Draws one card of the sport-today row for a single event. As in the live row, the card takes
 * sportFirstFocus only when its position in sportAujourdhuiState equals indexCible's value for the
 * "sport_today" key. That key must match the one under which the section's focus is recorded. A
 * click plays the first broadcast that is live at that moment, or otherwise opens the sport
 * screen.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.jalranor.powtv_mobile.data.sport.SportEvenement
import com.jalranor.powtv_mobile.data.sport.SportPhase
import com.jalranor.powtv_mobile.tv.ui.screens.sport.TvCarteSportAccueil
import com.jalranor.powtv_mobile.ui.viewmodel.SportViewModel

/** Carte de la ligne « Sport aujourd'hui ». */
internal class TvSportRowContent(
    private val sportFirstFocus: FocusRequester,
    private val onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    private val sportAujourdhuiState: State<List<SportEvenement>>,
    private val lastFocusedSectionState: MutableState<out String?>,
    private val lastFocusedIndexState: MutableState<Int>,
    private val sportViewModel: SportViewModel,
    private val landscapeCardWidth: Float,
    private val onPlayChannel: (String) -> Unit,
    private val onSportClick: () -> Unit,
    private val maintenantSportState: State<Long>,
) {

    @Composable
    operator fun invoke(item: SportEvenement) {
        // If the event is no longer in the current list, indexOf gives -1, and the card only gets
        // the requester if indexCible also returns -1.
        val sportFirstFocusTarget =
            if (sportAujourdhuiState.value.indexOf(item) ==
                indexCible(
                    lastFocusedSectionState, lastFocusedIndexState, "sport_today",
                )
            ) {
                sportFirstFocus
            } else {
                null
            }
        RowCardWrapper(
            requester = sportFirstFocusTarget,
            info = null,
            onFocus = onHeroFocus,
        ) {
            TvCarteSportAccueil(
                ev = item,
                maintenant = maintenantSportState.value,
                viewModel = sportViewModel,
                largeur = landscapeCardWidth.dp,
                onClick = {
                    // Lance la diffusion en direct s'il y en a une, sinon ouvre l'écran sport
                    val enDirect = item.diffusions.firstOrNull {
                        // The phase is computed from the clock at click time, not from
                        // maintenantSportState, so a broadcast that went live since the last stamp
                        // still counts. When several are live, the first in list order wins.
                        it.phase(System.currentTimeMillis()) == SportPhase.EN_DIRECT
                    }
                    if (enDirect != null) {
                        onPlayChannel(enDirect.chaine.streamUrl)
                    } else {
                        onSportClick()
                    }
                },
            )
        }
    }
}

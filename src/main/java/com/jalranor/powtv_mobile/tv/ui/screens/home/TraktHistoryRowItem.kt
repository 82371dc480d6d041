package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.jalranor.powtv_mobile.data.model.PlaylistItem

/**
 * Item du rail d'historique Trakt. `traktHistoryFirstFocus` est attaché à l'item dont l'index
 * correspond à la cible de focus de la section ; le clic ouvre la fiche (série ou film selon le type).
 */
@Composable
internal fun TraktHistoryRowItem(
    traktHistoryFirstFocus: FocusRequester,
    onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    traktHistory: State<List<PlaylistItem>>,
    lastFocusedSection: MutableState<String>,
    lastFocusedIndex: MutableState<Int>,
    onOpenSeries: (localId: Int) -> Unit,
    onOpenMovie: (localId: Int) -> Unit,
    item: PlaylistItem,
) {
    // indexOf compares by equality. Two equal items both get the first one's index, so both
    // receive the requester. An item missing from the list gives -1 and never matches a
    // non-negative target.
    RowCardWrapper(
        requester = if (traktHistory.value.indexOf(item) == indexCible(lastFocusedSection, lastFocusedIndex, "trakt_history")) traktHistoryFirstFocus else null,
        info        = item.toHero(),
        onFocus     = onHeroFocus,
    ) {
        // The item's localId is passed on unchanged to either callback.
        TraktHistoryCardContent(item = item, onOpenSeries = onOpenSeries, onOpenMovie = onOpenMovie)
    }
}

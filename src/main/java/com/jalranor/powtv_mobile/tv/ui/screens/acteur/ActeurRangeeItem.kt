/*
 * Builds the actor screen's series row from the current EtatActeur, reading films and series from
 * the state on each recomposition and handing Rangee a heading string, the series list, the click
 * callback and a modifier from caler.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.acteur

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.jalranor.powtv_mobile.core.R
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.ui.viewmodel.EtatActeur

// Series row; takes the initial focus when the actor has no films.
@Composable
internal fun LazyItemScope.ActeurRangeeItem(
    premier: FocusRequester,
    onItemClick: (Int, StreamType) -> Unit,
    caler: (Int) -> Modifier,
    etat: State<EtatActeur>,
) {
    // With no films the series row comes first, so it gets premier and index 0; otherwise it gets
    // null and index 1.
    Rangee(
        stringResource(R.string.actor_series_in_playlist),
        etat.value.series,
        if (etat.value.films.isEmpty()) premier else null,
        onItemClick,
        caler(if (etat.value.films.isEmpty()) 0 else 1),
    )
}

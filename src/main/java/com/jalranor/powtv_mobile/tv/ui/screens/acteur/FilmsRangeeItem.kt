/*
 * Renders the actor's films as a titled row inside a lazy list. The film list is read from the
 * shared EtatActeur state on each composition. The row gets the modifier that caler returns for
 * index 0.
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

// Rangée des films de l'acteur, calée par [caler] sur la ligne 0.
private class FilmsRangeeItem(
    private val premier: FocusRequester,
    private val onItemClick: (Int, StreamType) -> Unit,
    private val caler: (Int) -> Modifier,
    private val etatDelegate: State<EtatActeur>,
) {
  @Composable
  fun LazyItemScope.invoke() {
    // Reading value during composition subscribes this item to the state, so the row recomposes
    // when the films change.
    val films = etatDelegate.value.films

    Rangee(
        titre = stringResource(R.string.actor_movies_in_playlist),
        items = films,
        premier = premier,
        onItemClick = onItemClick,
        modifier = caler(0),
    )
  }
}

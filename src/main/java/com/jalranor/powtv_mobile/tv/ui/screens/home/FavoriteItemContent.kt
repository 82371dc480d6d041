/*
 * Wraps one favorite card in RowCardWrapper, attaching the row's first-focus requester only to the
 * remembered card. It also forwards the hero info to onHeroFocus and draws the portrait card
 * itself.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.jalranor.powtv_mobile.data.model.PlaylistItem

/** Contenu d’une fiche favoris. */
class FavoriteItemContent(
    private val favoritesFirstFocus: FocusRequester,
    private val onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    private val favorites: State<List<PlaylistItem>>,
    private val lastFocusedSection: MutableState<String>,
    private val lastFocusedIndex: MutableState<Int>,
    private val onOpenSeries: (playlistItemId: Int) -> Unit,
    private val onOpenMovie: (playlistItemId: Int) -> Unit,
) {
    @Composable
    operator fun invoke(item: PlaylistItem) {
        RowCardWrapper(
                favoritesFirstFocus.takeIf {
                    // The requester is passed only when this item's position in the current
                    // favorites list equals indexCible's result for "favorites"; otherwise the
                    // wrapper receives null. With duplicates, only the first equal entry can
                    // match.
                    favorites.value.indexOf(item) == indexCible(lastFocusedSection, lastFocusedIndex, "favorites")
                },
                item.toHero(),
                onHeroFocus,
            ) { PlaylistCardContent(item, onOpenSeries, onOpenMovie)() }
    }
}

/*
 * Renders one poster card of the recent-movies row from a raw playlist item, gives it the row's
 * shared focus requester only when it is the targeted card, and forwards focus and click events to
 * callbacks. The focus state is only read here, never written.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.tv.ui.components.TvPosterCard

/**
 * Cellule de la ligne "Récents films" (PlaylistItem brut, sans TMDB matched ici).
 */
internal class RecentMoviesRowContent(
    private val recentMoviesFirstFocus: FocusRequester,
    private val onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    private val recentMovies: State<List<PlaylistItem>>,
    private val lastFocusedSection: MutableState<String>,
    private val lastFocusedIndex: MutableState<Int>,
    private val onOpenMovie: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(item: PlaylistItem) {
        // indexOf returns the first equal element's position, so a duplicate item shares that
        // position and an item missing from the list gets -1; only the card whose position equals
        // indexCible for "recent_movies" gets the requester.
        RowCardWrapper(
            requester = if (recentMovies.value.indexOf(item) == indexCible(lastFocusedSection, lastFocusedIndex, "recent_movies")) recentMoviesFirstFocus else null,
            info = item.toHero(),
            onFocus = onHeroFocus,
        ) {
            TvPosterCard(
                title = item.name,
                imageUrl = item.logoUrl,
                modifier = Modifier.width(PortraitCardWidth),
                onClick = { onOpenMovie(item.localId) },
            )
        }
    }
}

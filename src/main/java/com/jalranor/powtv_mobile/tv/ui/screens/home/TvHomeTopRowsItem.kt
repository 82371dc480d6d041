/*
 * Builds the Top 10 row from the first ten matched TMDB trending movies, or fewer if the list is
 * shorter, and renders each as a ranked card. When the row gains focus, it passes the "top10" key,
 * the shared snap job and the list state to snapToRow. Index changes are written to
 * lastFocusedIndex, the same state later read through indexCible to choose which card gets
 * trendingMoviesFirstFocus. A click opens the playlist item by its local id.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.MatchedTmdbMovie
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Cellule de la ligne "Top 10 films" : les 10 premieres tendances TMDB, classees par rang.
 */
private class TvHomeTopRowsItem(
    private val lastFocusedSection: MutableState<String>,
    private val sectionKeys: State<List<String>>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val rowTrailingPx: Int,
    private val snapJob: AtomicReference<Job?>,
    private val lastFocusedIndex: MutableState<Int>,
    private val tmdbTrending: State<List<MatchedTmdbMovie>>,
    private val userFocused: MutableState<Boolean>,
    private val trendingMoviesFirstFocus: FocusRequester,
    private val onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    private val onOpenMovie: (Int) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val top10Matched = tmdbTrending.value.take(10)
        TvRow(
            title = stringResource(R.string.top_10_movies),
            items = top10Matched,
            itemLabel = { it.localId },
            itemSpacing = 4.dp,
            onFocus = {
                snapToRow(scope, snapJob, userFocused, lastFocusedSection, sectionKeys, listState, rowTrailingPx, "top10")
            },
            onIndexChanged = { idx -> lastFocusedIndex.value = idx },
        ) { matched ->
            val index = top10Matched.indexOf(matched)
            // Position comes from indexOf over the truncated list, so the rank is 1-based: the
            // third trending movie has index 2 and shows rank 3.
            RowCardWrapper(
                requester = if (index == indexCible(lastFocusedSection, lastFocusedIndex, "top10")) trendingMoviesFirstFocus else null,
                info = matched.toHero(),
                onFocus = onHeroFocus,
            ) {
                // The TMDB title is used when it is present; otherwise the playlist item name is
                // shown. The poster path is appended to the TMDB w500 image base.
                TvTop10Card(
                    rank = index + 1,
                    title = matched.tmdbMovie.title ?: matched.playlistItem.name,
                    imageUrl = "https://image.tmdb.org/t/p/w500${matched.tmdbMovie.posterPath}",
                    onClick = { onOpenMovie(matched.playlistItem.localId) },
                )
            }
        }
    }
}

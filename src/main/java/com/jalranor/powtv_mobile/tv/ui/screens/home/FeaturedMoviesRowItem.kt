/*
 * Builds the featured-movies row of the TV home screen as a composable that the lazy list calls
 * for one item. Each movie in tmdbFeaturedMovies becomes a landscape card inside RowCardWrapper,
 * which reports the movie's hero info through onHeroFocus. Focusing the row calls snapToRow with
 * the "featured_movies" section key, and moving along it stores the position in lastFocusedIndex.
 * The card whose position equals indexCible for this section gets featuredMoviesFirstFocus, so
 * focus can go back to that card. The state holders are shared with the caller and read during
 * composition.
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
import androidx.compose.ui.unit.dp

import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.MatchedTmdbMovie

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class FeaturedMoviesRowItem(
    private val lastFocusedSection: MutableState<String>,
    private val sectionKeys: State<List<String>>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val rowTrailingPx: Int,
    private val snapJob: AtomicReference<Job?>,
    private val lastFocusedIndex: MutableState<Int>,
    private val tmdbFeaturedMovies: State<List<MatchedTmdbMovie>>,
    private val userFocused: MutableState<Boolean>,
    private val featuredMoviesFirstFocus: FocusRequester,
    private val onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    private val landscapeCardWidth: Float,
    private val onOpenMovie: (Int) -> Unit
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
            TvRow(
                title = stringResource(R.string.featured_movies),
                items = tmdbFeaturedMovies.value,
                itemLabel = remember { { movie: MatchedTmdbMovie -> movie.localId } },
                itemSpacing = 18.dp,
                onFocus = remember(lastFocusedSection, sectionKeys, scope, listState, rowTrailingPx, snapJob) {
                    { snapToRow(scope, snapJob, userFocused, lastFocusedSection, sectionKeys, listState, rowTrailingPx, "featured_movies") }
                },
                onIndexChanged = remember(lastFocusedIndex) {
                    { i: Int -> lastFocusedIndex.value = i }
                },
            ) { matched ->
                val backdrop = matched.tmdbMovie.backdropPath
                    ?.let { "https://image.tmdb.org/t/p/w780$it" }
                // For example, 7.46 becomes "★ 7.5"; a missing score or a score of 0.0 gives no
                // rating. The format uses the default locale.
                val ratingText = matched.tmdbMovie.voteAverage
                    ?.takeIf { it > 0.0 }
                    ?.let { "★ %.1f".format(it) }
                // "2019-05-03" gives "2019"; a missing or blank date gives null.
                val year = matched.tmdbMovie.releaseDate?.take(4)?.takeIf { it.isNotBlank() }
                // Both parts give "★ 7.5  ·  2019", one part stands alone, and neither gives null.
                val subtitle = listOfNotNull(ratingText, year)
                    .joinToString("  ·  ")
                    .takeIf { it.isNotBlank() }

                RowCardWrapper(
                    requester = if (tmdbFeaturedMovies.value.indexOf(matched) ==
                                indexCible(lastFocusedSection, lastFocusedIndex, "featured_movies")) {
                                featuredMoviesFirstFocus
                            } else {
                                null
                            },
                    info = matched.toHero(),
                    onFocus = onHeroFocus
                ) {
                    TvLandscapeCard(
                        title = matched.tmdbMovie.title ?: matched.playlistItem.name,
                        imageUrl   = backdrop ?: "https://image.tmdb.org/t/p/w500${matched.tmdbMovie.posterPath}",
                        width      = landscapeCardWidth.dp,
                        subtitle   = subtitle,
                        onClick    = remember(onOpenMovie, matched) { { onOpenMovie(matched.playlistItem.localId) } },
                    )
                }
            }
    }
}

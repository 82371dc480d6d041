/*
 * Builds the horizontal rows of the TV home screen, each a TvRow of cards with a title, a key per
 * item and a spacing. Most rows go through RangeeAccueil, which gives the first card the row's
 * entry FocusRequester and wraps each card in RowCardWrapper with the HeroInfo it maps to, so
 * focusing a card can update the hero through onHeroFocus. The sport, Trakt, series and channel
 * rows instead call shared content builders. They pass these builders holders for the latest list,
 * plus a section name and an index that are remembered once per row. Click callbacks carry either
 * a local id or a stream URL.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jalranor.powtv_mobile.core.R as CoreR
import com.jalranor.powtv_mobile.data.direct.DirectMaintenant
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.sport.SportEvenement
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.ContinueWatchingUi
import com.jalranor.powtv_mobile.ui.viewmodel.HomeViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.MatchedTmdbMovie
import com.jalranor.powtv_mobile.ui.viewmodel.MatchedTmdbTv
import com.jalranor.powtv_mobile.ui.viewmodel.SportViewModel

// Rangées de l'accueil. La première carte de chaque rangée porte son focus d'entrée ;
// onFocused reçoit l'index de la carte sous le focus. Les cartes des rangées déjà écrites
// (sport, chaînes, reprises Trakt, séries) sont réutilisées avec leur section fixée sur la
// première carte.

@Composable
private fun <T : Any> RangeeAccueil(
    title: String,
    items: List<T>,
    key: (T) -> Any,
    firstFocus: FocusRequester,
    onFocused: (Int) -> Unit,
    onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    hero: (T) -> HeroInfo?,
    itemSpacing: Dp = 14.dp,
    card: @Composable (T) -> Unit,
) {
    // This is the key of the first item, or null for an empty list. Because keys are non-null, an
    // empty row hands firstFocus to no card.
    val premiere = items.firstOrNull()?.let(key)
    // Only the card whose key matches the first item's key receives firstFocus. Every card
    // receives its own hero, which is null when the hero lambda returns null.
    TvRow(title, items, itemLabel = key, itemSpacing = itemSpacing, onIndexChanged = onFocused) { item ->
        RowCardWrapper(firstFocus.takeIf { key(item) == premiere }, hero(item), onHeroFocus) { card(item) }
    }
}

@Composable
internal fun TvTop10Row(
    movies: List<MatchedTmdbMovie>,
    firstFocus: FocusRequester,
    trailingPx: Int,
    onFocused: (Int) -> Unit,
    onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    onOpenMovie: (Int) -> Unit,
) {
    // Keeps at most ten movies. Each rank is the position in this trimmed list plus one, so the
    // first movie shows 1 and the tenth shows 10.
    val top = movies.take(10)
    // The title falls back to the playlist name and the image to the playlist logo when TMDB has
    // no title or poster. The poster path is appended to the TMDB w500 image base, and cards sit 4
    // dp apart.
    RangeeAccueil(stringResource(R.string.top_10_movies), top, { it.localId }, firstFocus, onFocused, onHeroFocus, { it.toHero() }, 4.dp) { m ->
        TvTop10Card(
            rank = top.indexOf(m) + 1,
            title = m.tmdbMovie.title ?: m.playlistItem.name,
            imageUrl = m.tmdbMovie.posterPath?.let { "https://image.tmdb.org/t/p/w500$it" } ?: m.playlistItem.logoUrl,
            onClick = { onOpenMovie(m.localId) },
        )
    }
}

@Composable
internal fun TvPosterRow(
    title: String,
    items: List<PlaylistItem>,
    firstFocus: FocusRequester,
    trailingPx: Int,
    onFocused: (Int) -> Unit,
    onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    onOpenSeries: (Int) -> Unit,
    onOpenMovie: (Int) -> Unit = {},
) {
    // PlaylistCardContent returns a composable, which the trailing parentheses call at once;
    // onOpenMovie defaults to doing nothing.
    RangeeAccueil(title, items, { it.localId }, firstFocus, onFocused, onHeroFocus, { it.toHero() }) { item ->
        PlaylistCardContent(item, onOpenSeries, onOpenMovie)()
    }
}

@Composable
internal fun TvContinueWatchingRow(
    items: List<ContinueWatchingUi>,
    firstFocus: FocusRequester,
    trailingPx: Int,
    cardWidth: Dp,
    onFocused: (Int) -> Unit,
    onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    onResume: (ContinueWatchingUi) -> Unit,
) {
    // Keys and heroes both come from the wrapped playlist item.
    RangeeAccueil(stringResource(CoreR.string.resume_watching), items, { it.item.localId }, firstFocus, onFocused, onHeroFocus, { it.item.toHero() }) { ui ->
        ContinueWatchingCardContent(ui, cardWidth, onResume)
    }
}

@Composable
internal fun TvLiveNowRow(
    programmes: List<DirectMaintenant>,
    now: Long,
    firstFocus: FocusRequester,
    trailingPx: Int,
    cardWidth: Dp,
    onFocused: (Int) -> Unit,
    onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    onPlayChannel: (String) -> Unit,
) {
    // Live cards give no hero, so RowCardWrapper receives null for them. Cards are keyed by the
    // channel's local id, and a click plays that channel's stream URL. cardWidth.value hands the
    // card a plain count of dp.
    RangeeAccueil(stringResource(CoreR.string.live_now_row), programmes, { it.chaine.localId }, firstFocus, onFocused, onHeroFocus, { null }) { p ->
        TvCarteDirectAccueil(p, now, cardWidth.value, onClick = { onPlayChannel(p.chaine.streamUrl) })
    }
}

@Composable
internal fun TvSportRow(
    events: List<SportEvenement>,
    now: Long,
    sportViewModel: SportViewModel,
    firstFocus: FocusRequester,
    trailingPx: Int,
    cardWidth: Dp,
    onFocused: (Int) -> Unit,
    onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    onPlayChannel: (String) -> Unit,
    onSportClick: () -> Unit,
) {
    // These holders are updated on each recomposition, so the card content always reads the latest
    // events and now rather than the values from when it was built.
    val liste = rememberUpdatedState(events)
    val instant = rememberUpdatedState(now)
    // Section and focused index start at "sport_today" and 0 and survive recomposition; the row
    // keys its cards by each event's cle.
    val section = remember { mutableStateOf("sport_today") }
    val index = remember { mutableStateOf(0) }
    TvRow(stringResource(CoreR.string.sport_today_row), events, itemLabel = { it.cle }, onIndexChanged = onFocused) { ev ->
        TvSportRowContent(firstFocus, onHeroFocus, liste, section, index, sportViewModel, cardWidth.value, onPlayChannel, onSportClick, instant)(ev)
    }
}

@Composable
internal fun TvTraktResumeRow(
    items: List<HomeViewModel.TraktResumeUi>,
    viewModel: HomeViewModel,
    firstFocus: FocusRequester,
    trailingPx: Int,
    cardWidth: Dp,
    onFocused: (Int) -> Unit,
    onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    onPlaySeries: (String, Int, String, Int) -> Unit,
    onPlayMovie: (String, Int) -> Unit,
    onOpenSeries: (Int) -> Unit,
    onOpenMovie: (Int) -> Unit,
) {
    // Uses the same holder pattern as the sport row, but the section here is a nullable String
    // starting at "trakt_resume".
    val liste = rememberUpdatedState(items)
    val section = remember { mutableStateOf<String?>("trakt_resume") }
    val index = remember { mutableStateOf(0) }
    // This scope is tied to the row's place in the composition, so work launched in it is
    // cancelled when the row leaves.
    val scope = rememberCoroutineScope()
    TvRow(stringResource(R.string.trakt_continue), items, itemLabel = { it.item.localId }, itemSpacing = 18.dp, onIndexChanged = onFocused) { ui ->
        TraktResumeRowItem(firstFocus, onHeroFocus, liste, section, index, cardWidth.value, scope, viewModel, onPlaySeries, onPlayMovie, onOpenSeries, onOpenMovie)(ui)
    }
}

@Composable
internal fun TvTmdbMovieRow(
    movies: List<MatchedTmdbMovie>,
    firstFocus: FocusRequester,
    trailingPx: Int,
    cardWidth: Dp,
    onFocused: (Int) -> Unit,
    onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    onOpenMovie: (Int) -> Unit,
) {
    // For a vote of 7.46 and a release date of 2019-05-01, the subtitle is "★ 7.5  ·  2019". A
    // vote of 0 or less together with a blank date leaves it null. %.1f uses the default locale,
    // so a French device prints 7,5.
    RangeeAccueil(stringResource(CoreR.string.featured_movies), movies, { it.localId }, firstFocus, onFocused, onHeroFocus, { it.toHero() }, 18.dp) { m ->
        // « ★ 7.5  ·  2019 », les parties connues seulement.
        val sousTitre = listOfNotNull(
            m.tmdbMovie.voteAverage?.takeIf { it > 0.0 }?.let { "★ %.1f".format(it) },
            m.tmdbMovie.releaseDate?.take(4)?.takeIf { it.isNotBlank() },
        ).joinToString("  ·  ").takeIf { it.isNotBlank() }
        // Prefers the backdrop over the poster, at TMDB w780 size; with neither, imageUrl is null.
        TvLandscapeCard(
            title = m.tmdbMovie.title ?: m.playlistItem.name,
            subtitle = sousTitre,
            width = cardWidth,
            imageUrl = (m.tmdbMovie.backdropPath ?: m.tmdbMovie.posterPath)?.let { "https://image.tmdb.org/t/p/w780$it" },
            onClick = { onOpenMovie(m.localId) },
        )
    }
}

/** Séries TMDB : cartes paysage avec [cardWidth], affiches portrait sans. */
@Composable
internal fun TvTmdbSeriesRow(
    title: String,
    series: List<MatchedTmdbTv>,
    firstFocus: FocusRequester,
    trailingPx: Int,
    cardWidth: Dp? = null,
    onFocused: (Int) -> Unit,
    onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    onOpenSeries: (Int) -> Unit,
) {
    val liste = rememberUpdatedState(series)
    // remember has no key, so the section chosen at first composition stays even if cardWidth
    // later switches between null and a value.
    val section = remember { mutableStateOf(if (cardWidth != null) "trending_series" else "featured_series") }
    val index = remember { mutableStateOf(0) }
    // Passing cardWidth gives landscape cards 18 dp apart; without it, the row shows portrait
    // posters 14 dp apart.
    TvRow(title, series, itemLabel = { it.localId }, itemSpacing = if (cardWidth != null) 18.dp else 14.dp, onIndexChanged = onFocused) { m ->
        if (cardWidth != null) {
            TrendingSeriesRowContent(firstFocus, onHeroFocus, liste, section, index, cardWidth, onOpenSeries)(m)
        } else {
            FeaturedSeriesHeroItem(firstFocus, onHeroFocus, liste, section, index, onOpenSeries)(m)
        }
    }
}

@Composable
internal fun TvChannelRow(
    channels: List<PlaylistItem>,
    firstFocus: FocusRequester,
    trailingPx: Int,
    cardWidth: Dp,
    onFocused: (Int) -> Unit,
    onHeroFocus: (HeroInfo?, Boolean) -> Unit,
    onPlayChannel: (String) -> Unit,
) {
    val liste = rememberUpdatedState(channels)
    // Recent channels use the same holder pattern. Here the item content gets cardWidth as a Dp,
    // while the sport and live cards take its raw value.
    val section = remember { mutableStateOf<String?>("recent_channels") }
    val index = remember { mutableStateOf(0) }
    TvRow(stringResource(CoreR.string.recent_channels), channels, itemLabel = { it.localId }, onIndexChanged = onFocused) { item ->
        RecentChannelsItemContent(firstFocus, onHeroFocus, liste, section, index, cardWidth, onPlayChannel)(item)
    }
}

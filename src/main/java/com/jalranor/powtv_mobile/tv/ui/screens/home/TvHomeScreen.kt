package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.ui.viewmodel.MatchedTmdbMovie
import com.jalranor.powtv_mobile.ui.viewmodel.MatchedTmdbTv

// This file holds one section of the TV home screen's top-level declarations: the palette
// colours, card and row dimensions, a zero-distance scroll spec, and the helpers that map
// genre ids to labels and raw media records to hero content.
private val BgDeep = Color(0xFF000000)
private val BgCard = Color(0xFF141414)
/**
 * Alpha 0x26 is 38/255, about 15% white.
 */
private val BgGlass = Color(0x26FFFFFF)

internal val AccentRed = Color(0xFFE50914)
private val AccentGold = Color(0xFFFFBF00)

internal val TextPrimary = Color(0xFFFFFFFF)
internal val TextSecondary = Color(0xFFB3B3B3)
private val SurfaceBorder = Color(0x33FFFFFF) // ~20% white

// Dimensions.

internal val PortraitCardWidth = 110.dp

private val RowTrailingSpace = 20.dp

/**
 * BringIntoViewSpec à distance nulle : une demande de mise en vue ne fait
 * jamais défiler le conteneur.
 */
private val SansDefilementVertical =
    object : BringIntoViewSpec {
        override fun calculateScrollDistance(
            offset: Float,
            size: Float,
            containerSize: Float,
        ): Float = 0f
    }

/**
 * Null means no row spec has been provided. Because this is a static local, changing its value
 * recomposes the whole subtree below the provider.
 */
private val LocalSpecRangee: ProvidableCompositionLocal<BringIntoViewSpec?> =
    staticCompositionLocalOf { null }

/**
 * The first and last stops match, so the shimmer starts and ends dark with a lighter band in the
 * middle.
 */
private val ShimmerColors =
    listOf(
        Color(0xFF16161D),
        Color(0xFF26262F),
        Color(0xFF16161D),
    )

/**
 * Mappe les IDs de genre TMDb aux chaînes UI localisées.
 */
private fun genreStringRes(id: Int): Int? =
    when (id) {
        28 -> com.jalranor.powtv_mobile.core.R.string.genre_action
        12 -> com.jalranor.powtv_mobile.core.R.string.genre_adventure
        16 -> com.jalranor.powtv_mobile.core.R.string.genre_animation
        35 -> com.jalranor.powtv_mobile.core.R.string.genre_comedy
        80 -> com.jalranor.powtv_mobile.core.R.string.genre_crime
        99 -> com.jalranor.powtv_mobile.core.R.string.genre_documentary
        18 -> com.jalranor.powtv_mobile.core.R.string.genre_drama
        10751 -> com.jalranor.powtv_mobile.core.R.string.genre_family
        14 -> com.jalranor.powtv_mobile.core.R.string.genre_fantasy
        36 -> com.jalranor.powtv_mobile.core.R.string.genre_history
        27 -> com.jalranor.powtv_mobile.core.R.string.genre_horror
        10402 -> com.jalranor.powtv_mobile.core.R.string.genre_music
        9648 -> com.jalranor.powtv_mobile.core.R.string.genre_mystery
        10749 -> com.jalranor.powtv_mobile.core.R.string.genre_romance
        878 -> com.jalranor.powtv_mobile.core.R.string.genre_scifi
        10770 -> com.jalranor.powtv_mobile.core.R.string.genre_tv_movie
        53 -> com.jalranor.powtv_mobile.core.R.string.genre_thriller
        10752 -> com.jalranor.powtv_mobile.core.R.string.genre_war
        37 -> com.jalranor.powtv_mobile.core.R.string.genre_western
        // Séries TMDb
        10759 -> com.jalranor.powtv_mobile.core.R.string.genre_action_adventure
        10762 -> com.jalranor.powtv_mobile.core.R.string.genre_kids
        10763 -> com.jalranor.powtv_mobile.core.R.string.genre_news
        10764 -> com.jalranor.powtv_mobile.core.R.string.genre_reality
        10765 -> com.jalranor.powtv_mobile.core.R.string.genre_scifi_fantasy
        10766 -> com.jalranor.powtv_mobile.core.R.string.genre_soap
        10767 -> com.jalranor.powtv_mobile.core.R.string.genre_talk
        10768 -> com.jalranor.powtv_mobile.core.R.string.genre_war_politics
        else -> null
    }

/**
 * Construit la chaîne de genre affichée pour le héros actif à partir de ses IDs
 * de genre TMDb (au plus deux genres reconnus). Retourne null si aucun genre
 * n'est reconnu.
 */
@Composable
private fun genreLabel(genreIds: List<Int>): String? {
    // At most two labels are kept, and unrecognised ids are skipped without using a slot. For ids
    // [1, 28, 35, 18], only 28 and 35 are shown, e.g. "Action / Comedy".
    val labels = ArrayList<String>(2)
    for (id in genreIds) {
        if (labels.size >= 2) break
        val res = genreStringRes(id) ?: continue
        labels.add(stringResource(res))
    }
    // An empty or all-unrecognised id list joins to an empty string, which becomes null so no
    // genre line is shown.
    return labels.joinToString(" / ").takeIf { it.isNotBlank() }
}

/**
 * Each field prefers the TMDb value and falls back to the playlist item. Blank strings and ratings
 * of 0.0 or below count as missing, so they also trigger the fallback. The year is the first four
 * characters of the date, e.g. "2019-05-01" gives "2019". The image is the backdrop at w1280, else
 * the poster at w780, else null.
 */
private fun MatchedTmdbMovie.toHero(): HeroInfo =
    HeroInfo(
        name = tmdbMovie.title ?: playlistItem.name,
        year =
            tmdbMovie.releaseDate?.take(4)?.takeIf { it.isNotBlank() }
                ?: playlistItem.releaseDate?.take(4)?.takeIf { it.isNotBlank() },
        plot = tmdbMovie.overview?.takeIf { it.isNotBlank() } ?: playlistItem.plot?.takeIf { it.isNotBlank() },
        rating =
            tmdbMovie.voteAverage?.takeIf { it > 0.0 }
                ?: playlistItem.rating?.takeIf { it > 0.0 },
        logoUrl = transparentLogoUrl,
        imageUrl =
            tmdbMovie.backdropPath?.let { "https://image.tmdb.org/t/p/w1280$it" }
                ?: tmdbMovie.posterPath?.let { "https://image.tmdb.org/t/p/w780$it" },
        isMovie = true,
        isBackendCached = true,
        findTmdbId = tmdbMovie.id,
        playlistItem = playlistItem,
        genreIds = tmdbMovie.genreIds ?: emptyList(),
    )

/**
 * This mirrors the movie mapping, except that the year comes from firstAirDate and isMovie is
 * false.
 */
private fun MatchedTmdbTv.toHero(): HeroInfo =
    HeroInfo(
        name = tmdbTv.name ?: playlistItem.name,
        year = tmdbTv.firstAirDate?.take(4)?.takeIf { it.isNotBlank() }
            ?: playlistItem.releaseDate?.take(4)?.takeIf { it.isNotBlank() },
        plot = tmdbTv.overview?.takeIf { it.isNotBlank() } ?: playlistItem.plot?.takeIf { it.isNotBlank() },
        rating =
            tmdbTv.voteAverage?.takeIf { it > 0.0 }
                ?: playlistItem.rating?.takeIf { it > 0.0 },
        logoUrl = transparentLogoUrl,
        imageUrl =
            tmdbTv.backdropPath?.let { "https://image.tmdb.org/t/p/w1280$it" }
                ?: tmdbTv.posterPath?.let { "https://image.tmdb.org/t/p/w780$it" },
        isMovie = false,
        isBackendCached = true,
        findTmdbId = tmdbTv.id,
        playlistItem = playlistItem,
        genreIds = tmdbTv.genreIds ?: emptyList(),
    )

/**
 * Without TMDb data, any stream type other than SERIES counts as a movie. The image falls back to
 * the logo URL when there is no backdrop.
 */
private fun PlaylistItem.toHero(): HeroInfo =
    HeroInfo(
        name = name,
        year = releaseDate?.take(4)?.takeIf { it.isNotBlank() },
        plot = plot?.takeIf { it.isNotBlank() },
        rating = rating?.takeIf { it > 0.0 },
        logoUrl = tmdbLogoUrl?.takeIf { it.isNotBlank() },
        imageUrl = backdropUrl?.takeIf { it.isNotBlank() } ?: logoUrl?.takeIf { it.isNotBlank() },
        isMovie = streamType != StreamType.SERIES,
        isBackendCached = false,
        findTmdbId = tmdbId,
        playlistItem = this,
        )

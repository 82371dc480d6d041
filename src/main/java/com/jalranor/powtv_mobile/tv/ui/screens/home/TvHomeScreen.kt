/*
 * Builds the Compose home screen for TV, with a hero area that describes the focused or default
 * title above a vertically stacked list of horizontal content rows, plus loading skeletons, a
 * playlist-switch overlay and warning banners. TvHomeScreen collects the StateFlows of five view
 * models and derives from them the ordered section keys, the first focusable row and the default
 * hero. Focus events from the rows flow back through onHeroFocus and onRowFocused, which update
 * the hero, the debounced backdrop, the saved section and index, and the list scroll position. The
 * saved section survives navigation, so on return a retry loop refocuses that row, while a first
 * visit focuses the trending row instead. The top-level helpers below the screen repeat the same
 * key-to-requester, resume and scroll logic as free functions over explicit state holders.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import android.view.KeyEvent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.withResumed
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Glow
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.jalranor.powtv_mobile.data.externe.DemandesExternes
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.components.LocalTvTraktWatched
import com.jalranor.powtv_mobile.tv.ui.components.ProfileAvatarContent
import com.jalranor.powtv_mobile.tv.ui.components.TvPosterCard
import com.jalranor.powtv_mobile.ui.viewmodel.ContinueWatchingUi
import com.jalranor.powtv_mobile.ui.viewmodel.DirectMaintenantViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.EssaiViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.HomeViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.MatchedTmdbMovie
import com.jalranor.powtv_mobile.ui.viewmodel.MatchedTmdbTv
import com.jalranor.powtv_mobile.ui.viewmodel.PlaylistSwitchViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.SportViewModel
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

// This file holds one section of the TV home screen's top-level declarations: the palette
// colours, card and row dimensions, a zero-distance scroll spec, and the helpers that map
// genre ids to labels and raw media records to hero content.
private val BgDeep = Color(0xFF000000)
/**
 * Card grey used behind the trial chip, the profile pill, the playlist button and the playlist
 * dialog panel, usually with extra transparency applied at the call site.
 */
private val BgCard = Color(0xFF141414)
private val BgGlass = Color(0x26FFFFFF)

/**
 * Rouge d'accent — anneau de focus, glow TV et barres de progression.
 */
internal val AccentRed = Color(0xFFE50914)
/**
 * Gold used only for the star icon and the numeric rating in the hero metadata row.
 */
private val AccentGold = Color(0xFFFFBF00)

/**
 * Primary text colour for row titles, the hero title, metadata and dialog labels; internal, so
 * other files of the module can share it.
 */
internal val TextPrimary = Color(0xFFFFFFFF)
/**
 * Muted text colour used for the overview, the trial chip label, the movie/series badge and the
 * unselected dialog marker.
 */
internal val TextSecondary = Color(0xFFB3B3B3)
private val SurfaceBorder = Color(0x33FFFFFF) // ~20% white

// Dimensions.

/**
 * Largeur « portrait » standard des cartes d'une rangée.
 */
internal val PortraitCardWidth = 110.dp

/** Trailing space under each row. */
private val RowTrailingSpace = 20.dp

/**
 * BringIntoViewSpec à distance nulle : une demande de mise en vue ne fait
 * jamais défiler le conteneur.
 */
@OptIn(ExperimentalFoundationApi::class)
private val SansDefilementVertical =
    object : BringIntoViewSpec {
        // Returning 0 for every offset and size means focus moving between rows never makes the
        // LazyColumn scroll by itself; vertical movement is done explicitly by onRowFocused
        // through scrollToItem.
        override fun calculateScrollDistance(
            offset: Float,
            size: Float,
            containerSize: Float,
        ): Float = 0f
    }

/**
 * Carries the BringIntoViewSpec that was current before the screen swapped in
 * SansDefilementVertical, so TvRow can give it back to the horizontal rows; the null default makes
 * TvRow keep whatever spec is current.
 */
@OptIn(ExperimentalFoundationApi::class)
private val LocalSpecRangee: ProvidableCompositionLocal<BringIntoViewSpec?> =
    staticCompositionLocalOf { null }

/**
 * Dark, lighter, dark stops: the lighter middle stop forms the moving highlight band, and both
 * ends match so the tile looks uniform outside the band.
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
        // Movie genre ids come first and TV-only ids after; any id not listed yields null, which
        // genreLabel treats as "skip this id".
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
    // Capacity 2 matches the cap enforced by the loop below, so the list never grows past its
    // initial size.
    val labels = ArrayList<String>(2)
    for (id in genreIds) {
        // Only recognised ids count toward the limit: for [99999, 28, 12, 16] the unknown id is
        // skipped, Action and Adventure are kept, and the loop stops before 16.
        if (labels.size >= 2) break
        val res = genreStringRes(id) ?: continue
        // stringResource must be called during composition, which is why genreLabel is itself
        // @Composable and can only be used inside the hero layout.
        labels.add(stringResource(res))
    }
    // Two labels give "Action / Adventure"; an empty or fully unrecognised list joins to "", which
    // takeIf turns into null so the caller skips the genre Text.
    return labels.joinToString(" / ").takeIf { it.isNotBlank() }
}

/**
 * TMDb values win and playlist values fill the gaps: a release date "2023-05-12" gives year
 * "2023", blank years or plots and ratings of 0 or below count as missing, and the image prefers
 * the w1280 backdrop over the w780 poster.
 */
internal fun MatchedTmdbMovie.toHero(): HeroInfo =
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
 * Same fallback rules as the movie mapping, but the year comes from firstAirDate and isMovie is
 * false; a show with only a poster path gets the w780 poster URL as its image.
 */
internal fun MatchedTmdbTv.toHero(): HeroInfo =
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
 * Uses playlist data only: the image falls back from backdropUrl to logoUrl, any stream type other
 * than SERIES (LIVE included) counts as a movie, isBackendCached is false, and genreIds is not
 * passed.
 */
internal fun PlaylistItem.toHero(): HeroInfo =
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

/**
 * Rangee horizontale TV :
 *  - Titre en 19 sp, ExtraBold, blanc, letterSpacing 0.2 sp,
 *    decale de 56 dp a gauche.
 *  - Items affiches sous le titre, espaces de itemSpacing (14 dp par defaut).
 *
 * Le BringIntoViewSpec de LocalSpecRangee est applique aux items s'il est
 * fourni, sinon celui par defaut.
 *
 * @param onIndexChanged appele avec l'index de la card focused
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun <T : Any> TvRow(
    title: String,
    items: List<T>,
    modifier: Modifier = Modifier,
    itemLabel: ((T) -> Any)? = null,
    itemSpacing: Dp = 14.dp,
    onFocus: (() -> Unit)? = null,
    onIndexChanged: ((Int) -> Unit)? = null,
    content: @Composable (T) -> Unit,
) {
    // An empty list renders nothing at all, not even the title or the trailing spacer, so the list
    // never shows bare row headers.
    if (items.isEmpty()) return
    // The column's focus callback runs on focus-state changes in which some descendant card holds
    // focus, which in practice means focus has entered the row.
    Column(
        modifier = modifier.then(
            if (onFocus != null) Modifier.onFocusChanged { if (it.hasFocus) onFocus() }
            else Modifier
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 56 dp start inset lines the title up with the hero text and with the skeleton rows,
        // which use the same inset.
        Text(
            text = title,
            modifier = Modifier.padding(start = 56.dp, bottom = 4.dp),
            color = TextPrimary,
            fontSize = 19.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.2.sp,
        )

        // Scroll spec de la rangee si fourni, sinon celui par defaut.
        val currentSpec = LocalSpecRangee.current ?: LocalBringIntoViewSpec.current
        // The screen-wide spec disables automatic scrolling, so the row reinstates the outer spec
        // here so that focused cards are still brought into view horizontally.
        CompositionLocalProvider(LocalBringIntoViewSpec provides currentSpec) {
        // TvRowContent is called with the row's settings, and the trailing () invokes the
        // composable it returns within the provider's scope.
        TvRowContent(items, itemLabel, itemSpacing, onIndexChanged, content)()
        }
        // Espace en bas de la rangee
        Spacer(Modifier.height(RowTrailingSpace))
    }
}

// Wrapper simple : focusRequester optionnel et rappel onFocus a chaque
// changement de focus.
@Composable
internal fun RowCardWrapper(
    requester: FocusRequester?,
    info: HeroInfo?,
    onFocus: (HeroInfo?, Boolean) -> Unit,
    content: @Composable () -> Unit,
) {
    // The requester is attached only when one is given, which lets a row mark just its first card
    // as the target for programmatic focus.
    Box(
        modifier = Modifier
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged { fs -> onFocus(info, fs.hasFocus) },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

/** Sous-titre de reprise : épisode et temps restant joints par « · », ou null si vide. */
@Composable
internal fun sousTitreReprise(ui: ContinueWatchingUi): String? {
    // The episode label needs both season and episode; if either is null, only the remaining-time
    // part can appear.
    val saison = ui.saison
    val episode = ui.episode
    val libelleEpisode = if (saison != null && episode != null) {
        stringResource(R.string.cw_episode, saison, episode)
    } else {
        null
    }
    // Position past the end gives a negative value, which the check below treats the same as
    // "nothing left".
    val restantMs = ui.progress.durationMs - ui.progress.positionMs
    val restant = if (ui.progress.durationMs > 0 && restantMs > 0) {
        // Adding 59_999 before the integer division rounds up to whole minutes: 90_001 ms gives
        // 150_000 / 60_000 = 2 min, and 1 ms left still shows as 1 min.
        val min = ((restantMs + 59_999) / 60_000).toInt()
        // Hours and leftover minutes go to the format string separately: 125 min is passed as 2
        // and 5.
        if (min >= 60) {
            stringResource(R.string.cw_restant_h, min / 60, min % 60)
        } else {
            stringResource(R.string.cw_restant_min, min)
        }
    } else {
        null
    }
    // Both parts present are joined with " · "; with neither, the join gives "" and ifBlank
    // returns null so the card shows no subtitle line.
    return listOfNotNull(libelleEpisode, restant).joinToString(" · ").ifBlank { null }
}

/**
 * Carte paysage TV (artwork 16:9) avec badge superposé optionnel et barre de
 * progression.
 */
@Composable
internal fun TvLandscapeCard(
    title: String,
    subtitle: String? = null,
    width: Dp,
    imageUrl: String? = null,
    modifier: Modifier = Modifier,
    badge: String? = null,
    progress: Float? = null,
    onClick: () -> Unit,
) {
    // One shape instance serves both the card clip and the focused border, so the outline follows
    // the same rounded corners.
    val shape = RoundedCornerShape(12.dp)
    // On focus the card grows to 107 %, gets a red 2.5 dp outline and a half-transparent red glow;
    // unfocused it uses the Card defaults.
    Card(
        onClick = onClick,
        modifier = modifier
            .width(width)
            .aspectRatio(16f / 9f),
        shape = CardDefaults.shape(shape),
        scale = CardDefaults.scale(
            focusedScale = 1.07f,
        ),
        border = CardDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(2.5.dp, AccentRed),
                shape = shape,
            ),
        ),
        glow = CardDefaults.glow(
            focusedGlow = Glow(
                elevationColor = AccentRed.copy(alpha = 0.5f),
                elevation = 18.dp,
            ),
        ),
    ) {
        Column(Modifier.fillMaxSize()) {
            // weight(1f) lets the artwork take all the height the 16:9 card has left after the
            // text block below is measured.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.BottomStart,
            ) {
                // Placeholder colours come from the TV Material theme, so the empty-artwork
                // pattern follows the active colour scheme.
                val fond = androidx.tv.material3.MaterialTheme.colorScheme.surfaceVariant
                val ligne = androidx.tv.material3.MaterialTheme.colorScheme.outlineVariant
                // Gradient plus diagonal hatching drawn first, so it shows when imageUrl is null
                // and until the image has loaded and covers it.
                Canvas(Modifier.fillMaxSize()) {
                    drawRect(Brush.linearGradient(listOf(fond, fond.copy(alpha = 0.6f))))
                    val step = 16.dp.toPx()
                    val epaisseur = 1.dp.toPx()
                    // Starting one card-height left of zero makes the first 45° line end at the
                    // bottom-left corner, so the hatching reaches the left edge; lines repeat
                    // every 16 dp until x passes the width.
                    var x = -size.height
                    while (x < size.width) {
                        drawLine(ligne, Offset(x, 0f), Offset(x + size.height, size.height), epaisseur)
                        x += step
                    }
                }
                // The image is drawn on top of the pattern with Crop scaling, so any aspect ratio
                // fills the 16:9 area with no bars.
                imageUrl?.let {
                    AsyncImage(model = it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                // The badge sits bottom-left because the enclosing Box aligns its children
                // BottomStart.
                badge?.let {
                    Box(
                        modifier = Modifier
                            .padding(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(AccentRed.copy(alpha = 0.92f))
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                    ) {
                        Text(
                            text = it,
                            color = Color.White,
                            style = androidx.tv.material3.MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                progress?.let {
                    // Progress is clamped to 0..1, so out-of-range values draw as an empty or a
                    // full bar instead of failing.
                    androidx.compose.material3.LinearProgressIndicator(
                        progress = { it.coerceIn(0f, 1f) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                            .height(4.dp),
                        color = AccentRed,
                        trackColor = Color.White.copy(alpha = 0.25f),
                    )
                }
            }
            // Title and optional subtitle are single-line with ellipsis, so every card keeps the
            // same text height whatever the title length.
            Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
                Text(
                    text = title,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = androidx.tv.material3.MaterialTheme.typography.titleSmall,
                )
                if (subtitle != null) Text(
                    text = subtitle,
                    color = Color.LightGray,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = androidx.tv.material3.MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Carte « Top 10 » : grand chiffre de classement en contour (fill transparent
 * + liseré) accolé à gauche de l'affiche avec un léger recouvrement ; le
 * chiffre s'éclaircit quand la carte a le focus.
 */
@Composable
internal fun TvTop10Card(
    rank: Int,
    title: String,
    imageUrl: String?,
    width: Dp = PortraitCardWidth,
    onClick: () -> Unit,
) {
    // Set from the Row's focus callback, which sees hasFocus when the poster card inside it is
    // focused; this drives the brightness of the rank digit.
    val focused = remember { mutableStateOf(false) }
    // Stroke takes its width in pixels, so the 2.5 dp outline is converted with the current
    // density.
    val ontline = with(LocalDensity.current) { 2.5.dp.toPx() }
    Row(
        verticalAlignment = Alignment.Bottom,
        // Espacement négatif : le chiffre chevauche légèrement l'affiche.
        horizontalArrangement = Arrangement.spacedBy((-12).dp),
        modifier = Modifier.onFocusChanged { focused.value = it.hasFocus },
    ) {
        // With a Stroke drawStyle only the glyph outlines are painted, so the large number stays
        // hollow; its alpha rises from 0.32 to 0.95 while the card has focus.
        Text(
            text = rank.toString(),
            color = Color.White.copy(alpha = if (focused.value) 0.95f else 0.32f),
            fontSize = 88.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            style = TextStyle(
                drawStyle = Stroke(width = ontline),
                letterSpacing = (-6).sp,
            ),
            // Léger décalage bas pour aligner le chiffre sur le bas de l'affiche.
            modifier = Modifier.padding(bottom = 2.dp),
        )
        // The poster card is the focusable child; the rank number takes no focus and only reacts
        // to it.
        TvPosterCard(
            title = title,
            imageUrl = imageUrl,
            modifier = Modifier.width(width),
            onClick = onClick,
        )
    }
}

/** Phase 0→1, restarting each cycle. */
@Composable
private fun rememberShimmerPhase(): State<Float> {
    // Restart mode makes the phase jump from 1 back to 0, so the band always sweeps in the same
    // direction, once every 1150 ms at constant speed.
    val transition = rememberInfiniteTransition(label = "skeleton")
    return transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec =
            infiniteRepeatable(
                animation = tween(durationMillis = 1150, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
        label = "skeletonPhase",
    )
}

/**
 * Clipping first keeps the gradient inside the rounded tile; the phase is read only inside
 * drawBehind, so each animation frame redraws the tile without recomposing it.
 */
private fun Modifier.shimmer(
    phase: State<Float>,
    shape: Shape,
): Modifier =
    this
        .clip(shape)
        .drawBehind {
            // A diagonal band sweeping top-left → bottom-right across the tile.
            val extent = size.width + size.height
            // The sweep runs 150 px beyond each end: a 200×300 px tile has extent 500, so sweep
            // goes from -150 at phase 0 to 650 at phase 1, and the band fully enters and leaves
            // the tile.
            val sweep = phase.value * (extent + 300f) - 150f
            // Band width and sweep margins are raw pixels, not dp, so the band looks narrower on
            // denser screens.
            val bandWidth = 180f
            drawRect(
                brush =
                    Brush.linearGradient(
                        colors = ShimmerColors,
                        start = Offset(sweep - bandWidth, sweep - bandWidth),
                        end = Offset(sweep, sweep),
                    ),
            )
        }

/** Skeleton row: a dim title bar + [count] shimmering tiles of [itemWidth] at [aspectRatio]. */
@Composable
internal fun TvRowSkeleton(
    itemWidth: Dp,
    aspectRatio: Float,
    count: Int,
    spacing: Dp,
    cornerRadius: Dp = 10.dp,
    phase: State<Float> = rememberShimmerPhase(),
) {
    // Mirrors TvRow's layout: a title bar at the same 56 dp inset, the tiles, then the same
    // RowTrailingSpace, so a skeleton swaps for a real row with little shift.
    Column {
        Box(
            modifier =
                Modifier
                    .padding(start = 56.dp, bottom = 6.dp)
                    .size(width = 150.dp, height = 18.dp)
                    .shimmer(phase, RoundedCornerShape(4.dp)),
        )
        // Exactly count tiles are laid out whatever the screen width; the Row does not scroll.
        Row(
            modifier = Modifier.padding(start = 56.dp).padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top,
        ) {
            repeat(count) {
                Box(
                    modifier =
                        Modifier
                            .width(itemWidth)
                            .aspectRatio(aspectRatio)
                            .shimmer(phase, RoundedCornerShape(cornerRadius)),
                )
            }
        }
        Spacer(Modifier.height(RowTrailingSpace))
    }
}

/** Squelette d'une rangée : affiches portrait, ou cartes paysage 16:9 de largeur [cardWidth]. */
@Composable
internal fun TvRowSkeleton(cardWidth: Dp? = null) =
    if (cardWidth == null) TvRowSkeleton(PortraitCardWidth, 2f / 3f, 10, 4.dp) else TvRowSkeleton(cardWidth, 16f / 9f, 5, 18.dp, 12.dp)

// Lasteplassholder for hjemskjermen: hero-blokk med shimmer-bokser, deretter to rader.
@Composable
private fun HomeSkeleton(heroMinH: Dp, laneLogoW: Dp) {
    // One phase is shared by every box in the placeholder, so all bands sweep in step.
    val phase = rememberShimmerPhase()
    // The placeholder is opaque (BgDeep background) and fills the screen, hiding the real layout
    // while it is visible.
    Column(Modifier.fillMaxSize().background(BgDeep)) {
        // hero: metadata-blokk nederst til venstre
        Box(Modifier.fillMaxWidth().height(heroMinH)) {
            Column(
                Modifier.align(Alignment.BottomStart).padding(start = 56.dp, bottom = 22.dp),
            ) {
                // PÅ NÅ-chip
                Box(Modifier.padding(bottom = 10.dp).size(width = 90.dp, height = 22.dp)
                    .shimmer(phase, RoundedCornerShape(4.dp)))
                // logo-plassholder under chipen
                Box(Modifier.padding(bottom = 12.dp).size(width = 260.dp, height = 52.dp)
                    .shimmer(phase, RoundedCornerShape(8.dp)))
                // episode-titel
                Box(Modifier.padding(bottom = 10.dp).size(width = 150.dp, height = 15.dp)
                    .shimmer(phase, RoundedCornerShape(4.dp)))
                // synopsis-linjer
                Box(Modifier.padding(bottom = 6.dp).size(width = 480.dp, height = 12.dp)
                    .shimmer(phase, RoundedCornerShape(4.dp)))
                // The second synopsis bar is shorter than the first to suggest the end of a
                // paragraph.
                Box(Modifier.padding(bottom = 16.dp).size(width = 400.dp, height = 12.dp)
                    .shimmer(phase, RoundedCornerShape(4.dp)))
                // Se nå -knapp
                Box(Modifier.size(width = 150.dp, height = 46.dp)
                    .shimmer(phase, RoundedCornerShape(23.dp)))
            }
        }
        // lane 1: poster-kort
        TvRowSkeleton(PortraitCardWidth, 2f / 3f, 10, 4.dp, phase = phase)
        // lane 2: bredformat-kort
        TvRowSkeleton(laneLogoW, 16f / 9f, 5, 18.dp, 12.dp, phase)
    }
}

/**
 * Screen entry point; the callbacks carry navigation and playback out of the screen,
 * focusHeroToken asks for a return to the top when it changes to a positive value, and onHeroReady
 * fires at most once, when the first content (or the end of TMDb loading) is seen.
 */
@OptIn(ExperimentalTvMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun TvHomeScreen(
    onPlayMovie: (url: String, localId: Int) -> Unit,
    onPlaySeries: (url: String, localId: Int, episodeLabel: String, episodeId: Int) -> Unit,
    onOpenMovie: (localId: Int) -> Unit,
    onOpenSeries: (localId: Int) -> Unit,
    onPlayChannel: (channelId: String) -> Unit,
    onLiveTvClick: () -> Unit,
    onSportClick: () -> Unit = {},
    onSearchClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onHeroReady: (() -> Unit)? = null,
    focusHeroToken: Int = 0,
    viewModel: HomeViewModel = hiltViewModel(),
    playlistSwitchViewModel: PlaylistSwitchViewModel = hiltViewModel(),
    essaiViewModel: EssaiViewModel = hiltViewModel(),
    sportViewModel: SportViewModel = hiltViewModel(),
    directMaintenantViewModel: DirectMaintenantViewModel = hiltViewModel(),
) {
    // Programmes currently on air and the "now" value that is passed with them to the live row.
    val directMaintenant by directMaintenantViewModel.programmes.collectAsState()
    val maintenantDirect by directMaintenantViewModel.maintenant.collectAsState()
    // Today's sport events and their own "now" value, both handed to TvSportRow.
    val sportAujourdhui by sportViewModel.aujourdhui.collectAsState()
    val maintenantSport by sportViewModel.maintenant.collectAsState()
    // Days left in the trial; null hides the trial chip, and rappelInsistant turns it red when two
    // days or fewer remain.
    val joursRestants by essaiViewModel.joursRestants.collectAsState()
    val rappelInsistant by essaiViewModel.rappelInsistant.collectAsState()
    // Refreshes the remote resume points a few times while the screen stays open.
    LaunchedEffect(Unit) {
        // Runs the refresh five times, two minutes apart (at 0, 2, 4, 6 and 8 minutes); the loop
        // is cancelled if the screen leaves composition.
        repeat(5) {
            viewModel.rafraichirReprisesDistantes()
            delay(120_000L)
        }
    }
    val tmdbTrending by viewModel.tmdbTrendingMovies.collectAsState()
    val tmdbFeaturedMovies by viewModel.tmdbFeaturedMovies.collectAsState()
    val tmdbTrendingSeries by viewModel.tmdbTrendingSeries.collectAsState()
    val tmdbFeaturedSeries by viewModel.tmdbFeaturedSeries.collectAsState()
    val recentMovies by viewModel.recentMovies.collectAsState()
    val recentSeries by viewModel.recentSeries.collectAsState()
    val recentChannels by viewModel.recentChannels.collectAsState()
    val continueWatching by viewModel.continueWatching.collectAsState()
    val favorites by viewModel.favorites.collectAsState()
    val tmdbLoading by viewModel.tmdbLoading.collectAsState()
    val tmdbRowsLoading by viewModel.tmdbRowsLoading.collectAsState()
    val focusedExtras by viewModel.focusedExtras.collectAsState()
    val activeProfile by viewModel.activeProfile.collectAsState()
    val activeUserProfileName by viewModel.activeUserProfileName.collectAsState()
    val activeUserProfile by viewModel.activeUserProfile.collectAsState()
    val traktResume by viewModel.traktResume.collectAsState()
    val traktWatchlist by viewModel.traktWatchlist.collectAsState()
    val traktHistory by viewModel.traktHistory.collectAsState()
    val traktWatchedTmdbs by viewModel.traktWatchedTmdbs.collectAsState()
    val playlistExpired by viewModel.playlistExpired.collectAsState()
    val tmdbError by viewModel.tmdbError.collectAsState()
    // The same owner keys both lifecycle effects, so a new owner removes the old observers and
    // registers new ones.
    val traktLifecycleOwner = LocalLifecycleOwner.current
    // Adding an observer to a lifecycle that is already resumed replays ON_RESUME at once, so this
    // refresh also runs on first composition as well as on every later resume.
    DisposableEffect(traktLifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.rafraichirReprisesDistantes()
            }
        }
        traktLifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            traktLifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // Second observer on the same owner, registered through the helper below; on each resume it
    // reloads the Trakt content.
    DisposableEffect(traktLifecycleOwner) { lifecycleObserverEffect(traktLifecycleOwner, viewModel) }
    // Kept in remember, not in a saveable, so onHeroReady can fire again only if the screen is
    // recreated from scratch.
    val heroReadyNotified = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // LIVE entries play directly from their stream URL. SERIES entries open the series page instead of
    // playing. Every other type is played as a movie.
    val lancerReprise: (ContinueWatchingUi) -> Unit = { ui ->
        val item = ui.item
        when (item.streamType) {
            // LIVE entries pass their stream URL as the channel id argument.
            StreamType.LIVE -> onPlayChannel(item.streamUrl)
            // SERIES entries open the series page rather than resuming an episode directly.
            StreamType.SERIES -> onOpenSeries(item.localId)
            else -> onPlayMovie(item.streamUrl, item.localId)
        }
    }
    // Null while no external resume request is pending.
    val demandeReprise by DemandesExternes.reprise.collectAsState()
    // Handles a resume request coming from outside the app once the screen is resumed.
    LaunchedEffect(demandeReprise, continueWatching) {
        // Keyed on continueWatching too, so a request that came before the list loaded is retried
        // when the list arrives; each restart cancels the previous run, including its 8-second
        // wait.
        val reprise = demandeReprise ?: return@LaunchedEffect
        // With a localId, only that exact entry matches; without one, the first entry of the list
        // is used.
        val cible = if (reprise.localId != null) {
            continueWatching.firstOrNull { it.item.localId == reprise.localId }
        } else {
            continueWatching.firstOrNull()
        }
        if (cible != null) {
            // withResumed suspends until the lifecycle is at least RESUMED, then passes the
            // request to repriseTraitee before launching playback or navigation.
            traktLifecycleOwner.withResumed {
                DemandesExternes.repriseTraitee(reprise)
                lancerReprise(cible)
            }
            return@LaunchedEffect
        }
        // No match yet: waiting 8 s gives continueWatching time to change, which would restart the
        // effect and retry the match before this fallback is reached.
        delay(8_000L)
        val localId = reprise.localId
        traktLifecycleOwner.withResumed {
            DemandesExternes.repriseTraitee(reprise)
            // Fallback opens the detail page by type; a request with no localId, or with a type
            // other than "SERIES" or "MOVIE", is passed to repriseTraitee without opening
            // anything.
            if (localId != null) {
                when (reprise.type) {
                    "SERIES" -> onOpenSeries(localId)
                    "MOVIE" -> onOpenMovie(localId)
                }
            }
        }
    }
    // Ready as soon as any hero source has items, or when TMDb loading is over even with nothing
    // to show, so the caller is never left waiting on an empty catalogue.
    LaunchedEffect(tmdbLoading, tmdbTrending, recentMovies, recentSeries, continueWatching) {
        if (heroReadyNotified.value) return@LaunchedEffect
        val hasContent = tmdbTrending.isNotEmpty() || recentMovies.isNotEmpty() ||
            recentSeries.isNotEmpty() || continueWatching.isNotEmpty()
        if (hasContent || !tmdbLoading) {
            heroReadyNotified.value = true
            onHeroReady?.invoke()
        }
    }
    val configuration = LocalConfiguration.current
    // Half the screen height, clamped: 540 dp gives 270 dp, raised to 280 dp; 720 dp gives 360 dp.
    val heroHeight = (configuration.screenHeightDp.dp * 0.5f).coerceIn(280.dp, 460.dp)
    // Four cards per row after a 150 dp margin, in integer dp: width 960 gives 810 / 4 = 202 dp;
    // narrower or wider screens are clamped to 160..240.
    val landscapeCardWidth = ((configuration.screenWidthDp - 150) / 4)
        .coerceIn(160, 240)
        .dp
    var skeletonAllowed by remember { mutableStateOf(true) }
    // Row skeletons may only show during the first seconds of a loading phase.
    LaunchedEffect(tmdbRowsLoading) {
        // Each new loading phase allows skeletons again for 12 s; when loading ends the flag is
        // left as is, since showRowSkeletons also needs tmdbRowsLoading.
        if (tmdbRowsLoading) {
            skeletonAllowed = true
            delay(12_000L)
            skeletonAllowed = false
        }
    }
    // Both inputs are snapshot state (the delegated flow value and the remembered flag), so the
    // derived value updates without remember keys.
    val showRowSkeletons by remember { derivedStateOf { tmdbRowsLoading && skeletonAllowed } }
    // Trakt resume, Trakt watchlist, live and sport rows are not counted, so those rows alone do
    // not keep the full-screen placeholder from coming back.
    val hasAnyHomeContent = tmdbTrending.isNotEmpty() ||
        tmdbTrendingSeries.isNotEmpty() || tmdbFeaturedMovies.isNotEmpty() ||
        tmdbFeaturedSeries.isNotEmpty() || recentMovies.isNotEmpty() || recentSeries.isNotEmpty() ||
        recentChannels.isNotEmpty() || continueWatching.isNotEmpty() || favorites.isNotEmpty() ||
        traktHistory.isNotEmpty()
    // False while the full-screen HomeSkeleton overlay is shown; true once it has faded out.
    var revealed by remember { mutableStateOf(false) }
    var skeletonTimedOut by remember { mutableStateOf(false) }
    // Hard limit: after 8 s the overlay is dismissed even if rows are still loading.
    LaunchedEffect(Unit) {
        delay(8_000L)
        skeletonTimedOut = true
    }
    // Traced: skeletons off, reveal; skeletons on after the 8 s timeout, reveal; skeletons on
    // before it with no content, hide again; skeletons on with content before the timeout, keep
    // the current value.
    LaunchedEffect(showRowSkeletons, hasAnyHomeContent, skeletonTimedOut) {
        if (!showRowSkeletons) {
            revealed = true
        } else if (skeletonTimedOut) {
            revealed = true
        } else if (!hasAnyHomeContent) {
            revealed = false
        }
    }
    // rememberLazyListState is saveable, so the list scroll position is restored when the screen
    // comes back from a sub-page.
    val listState = rememberLazyListState()
    // Focused only as a fallback after focusHeroToken changes, when no row can take focus.
    val heroPlayFocus = remember { FocusRequester() }
    val playlists by playlistSwitchViewModel.playlists.collectAsState()
    val activePlaylistId by playlistSwitchViewModel.activePlaylistId.collectAsState()
    var showPlaylistSwitch by remember { mutableStateOf(false) }
    // Remembered across sub-pages so focus can be restored on return.
    var lastFocusedSection by rememberSaveable { mutableStateOf<String?>(null) }
    // Card index inside lastFocusedSection, saved with it so indexCible can return to the same
    // card.
    var lastFocusedIndex by rememberSaveable { mutableStateOf(0) }
    // Set by the first focus event from a row; the automatic focus loops check it and stop, so
    // they never take focus away from the user.
    var userFocused by remember { mutableStateOf(false) }
    // One requester per row, passed to that row as firstFocus; the local requesterForSection maps
    // section keys to them.
    val continueWatchingFirstFocus = remember { FocusRequester() }
    val favoritesFirstFocus = remember { FocusRequester() }
    val traktResumeFirstFocus = remember { FocusRequester() }
    val traktWatchlistFirstFocus = remember { FocusRequester() }
    val traktHistoryFirstFocus = remember { FocusRequester() }
    val featuredMoviesFirstFocus = remember { FocusRequester() }
    val recentMoviesFirstFocus = remember { FocusRequester() }
    val recentSeriesFirstFocus = remember { FocusRequester() }
    val trendingMoviesFirstFocus = remember { FocusRequester() }
    val trendingSeriesFirstFocus = remember { FocusRequester() }
    val featuredSeriesFirstFocus = remember { FocusRequester() }
    val recentChannelsFirstFocus = remember { FocusRequester() }
    val sportFirstFocus = remember { FocusRequester() }
    val directFirstFocus = remember { FocusRequester() }
    // Keys of the rows actually shown, in the same order as the list items.
    val sectionKeys by remember(
        continueWatching, favorites, tmdbFeaturedMovies, recentMovies, recentSeries,
        tmdbTrending, tmdbTrendingSeries, tmdbFeaturedSeries, recentChannels,
        traktResume, traktWatchlist, traktHistory, sportAujourdhui, directMaintenant,
    ) {
        // The key list is used as list indices by onRowFocused, so any row added to the LazyColumn
        // needs the same condition and position here; for example, with only "continue" and
        // "recent_movies" shown, focusing recent movies scrolls to index 1.
        derivedStateOf {
            buildList {
                // Section key "top10" differs from the LazyColumn item key "top10_movies"; only
                // the position in this list matters for scrolling.
                if (tmdbTrending.isNotEmpty() || showRowSkeletons) add("top10")
                if (traktHistory.isNotEmpty()) add("trakt_history")
                if (continueWatching.isNotEmpty()) add("continue")
                if (favorites.isNotEmpty()) add("favorites")
                if (directMaintenant.isNotEmpty()) add("live_now")
                if (sportAujourdhui.isNotEmpty()) add("sport_today")
                if (traktResume.isNotEmpty()) add("trakt_resume")
                if (traktWatchlist.isNotEmpty()) add("trakt_watchlist")
                if (tmdbFeaturedMovies.isNotEmpty() || showRowSkeletons) add("featured_movies")
                if (recentMovies.isNotEmpty()) add("recent_movies")
                if (tmdbTrendingSeries.isNotEmpty() || showRowSkeletons) add("trending_series")
                if (tmdbFeaturedSeries.isNotEmpty() || showRowSkeletons) add("featured_series")
                if (recentSeries.isNotEmpty()) add("recent_series")
                if (recentChannels.isNotEmpty()) add("recent_channels")
            }
        }
    }
    val firstAvailableRowFocus by remember(
        continueWatching, favorites, tmdbFeaturedMovies, recentMovies, recentSeries,
        tmdbTrending, tmdbTrendingSeries, tmdbFeaturedSeries, recentChannels,
    ) {
        derivedStateOf {
            // Priority differs from display order: continue watching comes before Trakt history,
            // and Trakt, live and sport rows are never candidates; all lists empty gives null.
            when {
                tmdbTrending.isNotEmpty() -> trendingMoviesFirstFocus
                continueWatching.isNotEmpty() -> continueWatchingFirstFocus
                favorites.isNotEmpty() -> favoritesFirstFocus
                tmdbFeaturedMovies.isNotEmpty() -> featuredMoviesFirstFocus
                recentMovies.isNotEmpty() -> recentMoviesFirstFocus
                recentSeries.isNotEmpty() -> recentSeriesFirstFocus
                tmdbTrendingSeries.isNotEmpty() -> trendingSeriesFirstFocus
                tmdbFeaturedSeries.isNotEmpty() -> featuredSeriesFirstFocus
                recentChannels.isNotEmpty() -> recentChannelsFirstFocus
                else -> null
            }
        }
    }
    // The default hero is the first trending movie; otherwise the first resume entry, then the
    // first recent movie, then the first recent series.
    val heroMovie = tmdbTrending.firstOrNull()
    val heroItem = continueWatching.firstOrNull()?.item
        ?: recentMovies.firstOrNull()
        ?: recentSeries.firstOrNull()
    // A trending movie always wins over a playlist item, even when both exist.
    val heroInfo = remember(heroMovie, heroItem) {
        heroMovie?.toHero() ?: heroItem?.toHero()
    }
    // Set by card focus and shown instead of the default hero; reset to null when focusHeroToken
    // sends focus back to the top.
    var focusedHero by remember { mutableStateOf<HeroInfo?>(null) }
    val displayedHero = focusedHero ?: heroInfo
    val hasHeroContent = displayedHero != null
    var focusedCardBackdrop by remember { mutableStateOf<String?>(null) }
    // Focus losses and null heroes are ignored, so moving focus to the header buttons keeps the
    // last card's hero and backdrop.
    val onHeroFocus: (HeroInfo?, Boolean) -> Unit = { hero, focused ->
        if (focused && hero != null) {
            focusedHero = hero
            focusedCardBackdrop = hero.backdropUrl
        }
    }
    LaunchedEffect(Unit) {
        // Only a first visit forces the list back to the top; on return the restored scroll
        // position is kept.
        if (lastFocusedSection == null) {
            listState.scrollToItem(0, 0)
        }
    }
    // First visit: waits for the trending row, then focuses its first card.
    LaunchedEffect(Unit) {
        if (lastFocusedSection != null) return@LaunchedEffect
        // Up to 40 checks, 150 ms apart (about 6 s); the state reads go through the delegated
        // properties, so each check sees the current flow value.
        repeat(40) {
            if (userFocused) return@LaunchedEffect
            if (tmdbTrending.isNotEmpty()) {
                // The 120 ms pause gives the newly shown row a frame to compose and attach its
                // requester; runCatching absorbs the exception requestFocus throws if nothing is
                // attached yet.
                delay(120L)
                if (userFocused) return@LaunchedEffect
                runCatching { trendingMoviesFirstFocus.requestFocus() }
                return@LaunchedEffect
            }
            delay(150L)
        }
    }
    // Local twin of the top-level requesterForSection; inside this function it shadows that one,
    // and an unknown key gives null.
    fun requesterForSection(section: String): FocusRequester? = when (section) {
        "top10" -> trendingMoviesFirstFocus
        "trakt_history" -> traktHistoryFirstFocus
        "continue" -> continueWatchingFirstFocus
        "favorites" -> favoritesFirstFocus
        "sport_today" -> sportFirstFocus
        "live_now" -> directFirstFocus
        "trakt_resume" -> traktResumeFirstFocus
        "trakt_watchlist" -> traktWatchlistFirstFocus
        "featured_movies" -> featuredMoviesFirstFocus
        "recent_movies" -> recentMoviesFirstFocus
        "trending_series" -> trendingSeriesFirstFocus
        "featured_series" -> featuredSeriesFirstFocus
        "recent_series" -> recentSeriesFirstFocus
        "recent_channels" -> recentChannelsFirstFocus
        else -> null
    }
    // Back from a sub-page: waits for the remembered row to be shown, then focuses it.
    LaunchedEffect(Unit) {
        val section = lastFocusedSection ?: return@LaunchedEffect
        // Up to 25 checks, 100 ms apart (about 2.5 s), for the saved row to show up again in
        // sectionKeys.
        repeat(25) {
            if (userFocused) return@LaunchedEffect
            if (sectionKeys.contains(section)) {
                // A section with no requester ends the attempt instead of retrying.
                val requester = requesterForSection(section) ?: return@LaunchedEffect
                delay(120L)
                if (userFocused) return@LaunchedEffect
                runCatching { requester.requestFocus() }
                return@LaunchedEffect
            }
            delay(100L)
        }
    }
    // Keyed on the hero item's localId: quickly moving across cards restarts the effect, and the
    // 250 ms delay then works as a debounce before any extras request.
    LaunchedEffect(displayedHero?.item?.localId) {
        val hero = displayedHero ?: return@LaunchedEffect
        val sourceItem = hero.item ?: return@LaunchedEffect
        // The extras fetch is skipped when the hero already has both a logo and an overview.
        if (hero.logoUrl != null && hero.overview != null) return@LaunchedEffect
        delay(250L)
        viewModel.loadFocusedExtras(
            sourceItem.localId,
            hero.title,
            hero.year?.toIntOrNull(),
            hero.isMovie,
            hero.tmdbId,
        )
    }
    LaunchedEffect(focusHeroToken) {
        // Zero or negative tokens do nothing, and repeating the same value does not restart the
        // effect; callers must change the token to trigger it again.
        if (focusHeroToken <= 0) return@LaunchedEffect
        listState.animateScrollToItem(0, 0)
        // Clearing focusedHero brings back the default hero; the 80 ms delay lets the scrolled
        // list compose before focus is requested.
        focusedHero = null
        delay(80L)
        if (firstAvailableRowFocus != null) {
            runCatching { firstAvailableRowFocus?.requestFocus() }
        } else if (hasHeroContent) {
            runCatching { heroPlayFocus.requestFocus() }
        }
    }
    var pendingBackdrop by remember { mutableStateOf<String?>(null) }
    var displayedBackdrop by remember { mutableStateOf<String?>(null) }
    // The backdrop only changes after the focus stayed on the same card for a second.
    LaunchedEffect(focusedCardBackdrop) {
        // Backdrop debounce: when the focus moves to card A and then to B after 0.4 s, A's run is
        // cancelled and B's backdrop appears at 1.4 s; the comparison after the delay guards
        // against a value changed in between.
        pendingBackdrop = focusedCardBackdrop
        delay(1000L)
        if (pendingBackdrop == focusedCardBackdrop) {
            displayedBackdrop = focusedCardBackdrop
        }
    }
    // Holds the scroll job started for the latest row focus; getAndSet swaps in the new job and
    // cancels the previous one, so only the latest scroll continues.
    val snapJob = remember { AtomicReference<Job?>(null) }
    // RowTrailingSpace in whole pixels, given to every row as trailingPx.
    val rowTrailingPx = with(LocalDensity.current) { RowTrailingSpace.roundToPx() }

    // Records the focused row and snaps the list so that row sits at the top.
    fun onRowFocused(section: String, index: Int) {
        // Marking the user as focused first stops both automatic focus loops before they act.
        userFocused = true
        lastFocusedSection = section
        lastFocusedIndex = index
        // A section not in sectionKeys gives -1, and no scroll is started.
        val rowIndex = sectionKeys.indexOf(section)
        if (rowIndex >= 0) {
            // scrollToItem with no offset jumps without animation and puts the focused row at the
            // top of the viewport.
            snapJob.getAndSet(scope.launch { listState.scrollToItem(rowIndex) })?.cancel()
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(BgDeep)) {
        // The debounced card backdrop wins; until a card has stayed focused for a second, the
        // hero's own backdrop is used.
        val backdropUrl = displayedBackdrop ?: displayedHero?.backdropUrl
        if (backdropUrl != null) {
            // The request decodes at 1280×720 with an 800 ms crossfade and is drawn at 60 %
            // opacity, so the scrims and text stay readable over it.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(backdropUrl)
                    .crossfade(800)
                    .size(1280, 720)
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                alpha = 0.6f,
            )
        }
        // Vertical scrim, clear at the top and darker toward the bottom, where the rows are drawn.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.35f to BgDeep.copy(alpha = 0.45f),
                    1f to BgDeep.copy(alpha = 0.88f),
                ),
            ),
        )
        // Horizontal scrim darkening the left side behind the hero text, fading out past 55 % of
        // the width.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    0f to BgDeep.copy(alpha = 0.8f),
                    0.55f to Color.Transparent,
                ),
            ),
        )
        Column(modifier = Modifier.fillMaxSize()) {
            // The hero area has a fixed height; the rows below take the remaining height through
            // weight(1f).
            Box(modifier = Modifier.fillMaxWidth().height(heroHeight)) {
                joursRestants?.let { jours ->
                    val insistant = rappelInsistant && jours <= 2
                    // A red chip stays red for 15 s, then rappelVu is called; the effect is keyed
                    // on insistant, so it runs again only when that value changes.
                    LaunchedEffect(insistant) {
                        if (insistant) {
                            delay(15_000L)
                            essaiViewModel.rappelVu()
                        }
                    }
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = 56.dp, bottom = 22.dp)
                            .background(
                                if (insistant) AccentRed.copy(alpha = 0.9f) else BgCard.copy(alpha = 0.7f),
                                RoundedCornerShape(50),
                            )
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                    ) {
                        Text(
                            text = if (jours <= 0) {
                                // Zero or negative remaining days show the last-day text instead
                                // of a count.
                                stringResource(com.jalranor.powtv_mobile.core.R.string.license_trial_last_day)
                            } else {
                                stringResource(com.jalranor.powtv_mobile.core.R.string.license_trial_days_left, jours)
                            },
                            color = TextSecondary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
                // Name fallback: user profile name, then the stored user profile name, skipping
                // blank values, then the playlist profile's name.
                val displayName = activeUserProfile?.name?.takeIf { it.isNotBlank() }
                    ?: activeUserProfileName?.takeIf { it.isNotBlank() }
                    ?: activeProfile?.name
                Row(
                    modifier = Modifier.align(Alignment.TopEnd).padding(top = 40.dp, end = 56.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The playlist switch button is shown only when there is more than one
                    // playlist to switch between.
                    if (playlists.size > 1) {
                        // Tracks focus so the glyph can turn black on the white container the card
                        // uses when focused.
                        var basculeVisee by remember { mutableStateOf(false) }
                        Card(
                            onClick = { showPlaylistSwitch = true },
                            modifier = Modifier
                                .padding(end = 12.dp)
                                .onFocusChanged { basculeVisee = it.isFocused },
                            shape = CardDefaults.shape(shape = RoundedCornerShape(50)),
                            colors = CardDefaults.colors(
                                containerColor = BgCard.copy(alpha = 0.85f),
                                focusedContainerColor = Color.White,
                            ),
                            scale = CardDefaults.scale(focusedScale = 1.06f),
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = "\u21c4",
                                    color = if (basculeVisee) Color.Black else TextPrimary,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                    if (displayName != null) {
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(BgCard.copy(alpha = 0.85f))
                                .border(1.dp, SurfaceBorder, RoundedCornerShape(50))
                                .padding(start = 8.dp, top = 8.dp, end = 22.dp, bottom = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(48.dp)
                                    .clip(RoundedCornerShape(50))
                                    .border(1.5.dp, Color.White.copy(alpha = 0.18f), RoundedCornerShape(50)),
                                contentAlignment = Alignment.Center,
                            ) {
                                // When there is no user profile, the fourth argument falls back to
                                // displayName.
                                ProfileAvatarContent(
                                    activeUserProfile?.avatarKey,
                                    activeUserProfile?.color,
                                    displayName,
                                    activeUserProfile?.id ?: displayName,
                                    24.dp,
                                    20.sp,
                                    false,
                                )
                            }
                            Spacer(Modifier.width(14.dp))
                            Text(
                                text = displayName,
                                color = TextPrimary,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
                if (displayedHero != null) {
                    val hero = displayedHero
                    // Separate phase for the hero placeholders, independent of the full-screen
                    // skeleton's phase.
                    val shimmerPhase = rememberShimmerPhase()
                    val heroSourceItem = hero.item
                    // Extras are used only when they belong to the displayed hero's item (same
                    // localId), so results fetched for a previous hero are never shown.
                    val extras = focusedExtras?.takeIf {
                        heroSourceItem != null && it.localId == heroSourceItem.localId
                    }
                    // Values carried by the hero itself take priority over the fetched extras.
                    val logoUrl = hero.logoUrl ?: extras?.logoUrl
                    val overview = hero.overview ?: extras?.overview
                    // Shimmer lines for the overview appear only while extras are loading and no
                    // overview text is available.
                    val overviewLoading = extras != null && extras.loading && overview.isNullOrBlank()
                    // Pending means no logo URL and the logo lookup not yet tried (extras absent
                    // counts as not tried): this shows the shimmer, while a tried and failed
                    // lookup falls back to the text title.
                    val logoPending = !(!logoUrl.isNullOrEmpty() || (extras != null && extras.logoTried))
                    val heroYear = hero.year
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(start = 56.dp, bottom = 22.dp)
                            .width(620.dp),
                    ) {
                        // The year badge is shown only with a year; TMDb heroes wrap the year in
                        // the trending badge text.
                        if (!heroYear.isNullOrBlank()) {
                            Box(
                                modifier = Modifier
                                    .background(AccentRed, RoundedCornerShape(4.dp))
                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                            ) {
                                Text(
                                    text = if (hero.isTmdb) {
                                        stringResource(R.string.hero_badge_trending, heroYear)
                                    } else {
                                        heroYear
                                    },
                                    color = TextPrimary,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Black,
                                    letterSpacing = 2.sp,
                                )
                            }
                            Spacer(Modifier.height(10.dp))
                        }
                        if (!logoUrl.isNullOrEmpty()) {
                            // When the logo fails to load, the error slot draws the same shadowed
                            // title text as the no-logo branch; height is capped at 24 % of the
                            // hero, so a 360 dp hero allows 86.4 dp.
                            SubcomposeAsyncImage(
                                model = ImageRequest.Builder(LocalContext.current)
                                    .data(logoUrl)
                                    .crossfade(true)
                                    .memoryCachePolicy(CachePolicy.ENABLED)
                                    .diskCachePolicy(CachePolicy.ENABLED)
                                    .build(),
                                contentDescription = hero.title,
                                modifier = Modifier
                                    .heightIn(max = (heroHeight * 0.24f).coerceIn(64.dp, 140.dp))
                                    .fillMaxWidth(0.66f)
                                    .padding(bottom = 4.dp),
                                error = {
                                    Text(
                                        text = hero.title,
                                        color = TextPrimary,
                                        fontSize = 40.sp,
                                        fontWeight = FontWeight.Black,
                                        lineHeight = 44.sp,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 2,
                                        style = TextStyle(
                                            shadow = Shadow(
                                                color = Color.Black.copy(alpha = 0.9f),
                                                blurRadius = 16f,
                                            ),
                                        ),
                                    )
                                },
                                alignment = Alignment.CenterStart,
                                contentScale = ContentScale.Fit,
                            )
                        } else if (logoPending) {
                            // Shimmer bar sized at 19 % of the hero height, clamped to 52..112 dp,
                            // while the logo lookup is still pending.
                            Box(
                                Modifier
                                    .padding(bottom = 4.dp)
                                    .height((heroHeight * 0.19f).coerceIn(52.dp, 112.dp))
                                    .fillMaxWidth(0.5f)
                                    .shimmer(shimmerPhase, RoundedCornerShape(8.dp)),
                            )
                        } else {
                            // Text title used once the logo lookup has been tried and no logo URL
                            // came back.
                            Text(
                                text = hero.title,
                                color = TextPrimary,
                                fontSize = 40.sp,
                                fontWeight = FontWeight.Black,
                                lineHeight = 44.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                                style = TextStyle(
                                    shadow = Shadow(
                                        color = Color.Black.copy(alpha = 0.9f),
                                        blurRadius = 16f,
                                    ),
                                ),
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            val metaYear = heroYear?.takeIf { it.isNotBlank() }
                            metaYear?.let {
                                Text(
                                    text = it,
                                    color = TextPrimary.copy(alpha = 0.9f),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                            // weight(1f, fill = false) lets a long genre label shrink and
                            // ellipsize instead of pushing the rating and badge out of the row.
                            genreLabel(hero.genreIds)?.let {
                                Text(
                                    text = it,
                                    modifier = Modifier.weight(1f, fill = false),
                                    color = TextPrimary.copy(alpha = 0.9f),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                            val vote = hero.vote
                            // A vote of 0 or below hides the rating entirely.
                            if (vote != null && vote > 0.0) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    Icon(
                                        imageVector = Icons.Filled.Star,
                                        contentDescription = null,
                                        modifier = Modifier.size(15.dp),
                                        tint = AccentGold,
                                    )
                                    // One decimal in the default locale: 7.46 shows as 7.5, with a
                                    // comma separator in locales that use one.
                                    Text(
                                        text = "%.1f".format(vote),
                                        color = AccentGold,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                            }
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .border(1.dp, SurfaceBorder, RoundedCornerShape(4.dp))
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                            ) {
                                // The badge text depends only on isMovie, so playlist heroes of
                                // LIVE type show the movie badge.
                                Text(
                                    text = stringResource(
                                        if (hero.isMovie) R.string.hero_badge_movie else R.string.hero_badge_series,
                                    ),
                                    color = TextSecondary,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 1.5.sp,
                                )
                            }
                        }
                        // Real overview text wins; otherwise three shrinking shimmer lines (92 %,
                        // 85 %, 60 % width) while extras load; with neither, nothing is drawn.
                        if (!overview.isNullOrBlank()) {
                            Spacer(Modifier.height(10.dp))
                            Text(
                                text = overview,
                                modifier = Modifier.fillMaxWidth(0.92f),
                                color = TextSecondary,
                                fontSize = 14.sp,
                                lineHeight = 20.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 3,
                            )
                        } else if (overviewLoading) {
                            Spacer(Modifier.height(10.dp))
                            Box(
                                Modifier
                                    .padding(bottom = 6.dp)
                                    .fillMaxWidth(0.92f)
                                    .height(12.dp)
                                    .shimmer(shimmerPhase, RoundedCornerShape(4.dp)),
                            )
                            Box(
                                Modifier
                                    .padding(bottom = 6.dp)
                                    .fillMaxWidth(0.85f)
                                    .height(12.dp)
                                    .shimmer(shimmerPhase, RoundedCornerShape(4.dp)),
                            )
                            Box(
                                Modifier
                                    .fillMaxWidth(0.6f)
                                    .height(12.dp)
                                    .shimmer(shimmerPhase, RoundedCornerShape(4.dp)),
                            )
                        }
                    }
                }
            }
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // Read before the provider below replaces it, so the original spec can be passed
                // on to the rows through LocalSpecRangee.
                val specRangee = LocalBringIntoViewSpec.current
                CompositionLocalProvider(
                    LocalTvTraktWatched provides traktWatchedTmdbs,
                    LocalBringIntoViewSpec provides SansDefilementVertical,
                    LocalSpecRangee provides specRangee,
                ) {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                            // Fades the rows out at the top and bottom edges.
                            .drawWithContent {
                                drawContent()
                                // 28 dp of fade expressed as a fraction of the list height: with
                                // 56 px of fade on a 600 px list this gives about 0.093; caps of
                                // 20 % and 30 % keep short lists mostly visible.
                                val top = (28.dp.toPx() / size.height).coerceIn(0f, 0.2f)
                                val bottom = (28.dp.toPx() / size.height).coerceIn(0f, 0.3f)
                                // DstIn keeps the drawn rows only where the gradient is opaque, so
                                // they fade to transparent at both ends.
                                drawRect(
                                    brush = Brush.verticalGradient(
                                        0f to Color.Transparent,
                                        top to Color.Black,
                                        1f - bottom to Color.Black,
                                        1f to Color.Transparent,
                                    ),
                                    blendMode = BlendMode.DstIn,
                                )
                            },
                        state = listState,
                        contentPadding = PaddingValues(top = 10.dp),
                    ) {
                        // Each row's onFocused uses the same section key as sectionKeys so
                        // onRowFocused can find its list index.
                        if (tmdbTrending.isNotEmpty()) {
                            item(key = "top10_movies") {
                                TvTop10Row(
                                    movies = tmdbTrending,
                                    firstFocus = trendingMoviesFirstFocus,
                                    trailingPx = rowTrailingPx,
                                    onFocused = { index -> onRowFocused("top10", index) },
                                    onHeroFocus = onHeroFocus,
                                    onOpenMovie = onOpenMovie,
                                )
                            }
                        } else if (showRowSkeletons) {
                            // The skeleton reuses the real row's item key, so when data arrives
                            // the real row takes its place.
                            item(key = "top10_movies") {
                                TvRowSkeleton()
                            }
                        }
                        if (traktHistory.isNotEmpty()) {
                            item(key = "trakt_history") {
                                TvPosterRow(
                                    title = stringResource(R.string.trakt_history),
                                    items = traktHistory,
                                    firstFocus = traktHistoryFirstFocus,
                                    trailingPx = rowTrailingPx,
                                    onFocused = { index -> onRowFocused("trakt_history", index) },
                                    onHeroFocus = onHeroFocus,
                                    onOpenSeries = onOpenSeries,
                                    onOpenMovie = onOpenMovie,
                                )
                            }
                        }
                        if (continueWatching.isNotEmpty()) {
                            item(key = "continue") {
                                // onResume receives the local lancerReprise lambda; the private
                                // suspend function of the same name further down takes other
                                // parameters and is not what is passed here.
                                TvContinueWatchingRow(
                                    items = continueWatching,
                                    firstFocus = continueWatchingFirstFocus,
                                    trailingPx = rowTrailingPx,
                                    cardWidth = landscapeCardWidth,
                                    onFocused = { index -> onRowFocused("continue", index) },
                                    onHeroFocus = onHeroFocus,
                                    onResume = lancerReprise,
                                )
                            }
                        }
                        if (favorites.isNotEmpty()) {
                            item(key = "favorites") {
                                TvPosterRow(
                                    title = stringResource(R.string.my_list),
                                    items = favorites,
                                    firstFocus = favoritesFirstFocus,
                                    trailingPx = rowTrailingPx,
                                    onFocused = { index -> onRowFocused("favorites", index) },
                                    onHeroFocus = onHeroFocus,
                                    onOpenSeries = onOpenSeries,
                                    onOpenMovie = onOpenMovie,
                                )
                            }
                        }
                        if (directMaintenant.isNotEmpty()) {
                            item(key = "live_now") {
                                // Receives the shared "now" value together with the programmes.
                                TvLiveNowRow(
                                    programmes = directMaintenant,
                                    now = maintenantDirect,
                                    firstFocus = directFirstFocus,
                                    trailingPx = rowTrailingPx,
                                    cardWidth = landscapeCardWidth,
                                    onFocused = { index -> onRowFocused("live_now", index) },
                                    onHeroFocus = onHeroFocus,
                                    onPlayChannel = onPlayChannel,
                                )
                            }
                        }
                        if (sportAujourdhui.isNotEmpty()) {
                            item(key = "sport_today") {
                                // This row also receives the sport view model itself and
                                // onSportClick, unlike the other rows.
                                TvSportRow(
                                    events = sportAujourdhui,
                                    now = maintenantSport,
                                    sportViewModel = sportViewModel,
                                    firstFocus = sportFirstFocus,
                                    trailingPx = rowTrailingPx,
                                    cardWidth = landscapeCardWidth,
                                    onFocused = { index -> onRowFocused("sport_today", index) },
                                    onHeroFocus = onHeroFocus,
                                    onPlayChannel = onPlayChannel,
                                    onSportClick = onSportClick,
                                )
                            }
                        }
                        if (traktResume.isNotEmpty()) {
                            item(key = "trakt_resume") {
                                // This row receives the home view model and both play and open
                                // callbacks.
                                TvTraktResumeRow(
                                    items = traktResume,
                                    viewModel = viewModel,
                                    firstFocus = traktResumeFirstFocus,
                                    trailingPx = rowTrailingPx,
                                    cardWidth = landscapeCardWidth,
                                    onFocused = { index -> onRowFocused("trakt_resume", index) },
                                    onHeroFocus = onHeroFocus,
                                    onPlaySeries = onPlaySeries,
                                    onPlayMovie = onPlayMovie,
                                    onOpenSeries = onOpenSeries,
                                    onOpenMovie = onOpenMovie,
                                )
                            }
                        }
                        if (traktWatchlist.isNotEmpty()) {
                            item(key = "trakt_watchlist") {
                                TvPosterRow(
                                    title = stringResource(R.string.trakt_my_list),
                                    items = traktWatchlist,
                                    firstFocus = traktWatchlistFirstFocus,
                                    trailingPx = rowTrailingPx,
                                    onFocused = { index -> onRowFocused("trakt_watchlist", index) },
                                    onHeroFocus = onHeroFocus,
                                    onOpenSeries = onOpenSeries,
                                    onOpenMovie = onOpenMovie,
                                )
                            }
                        }
                        if (tmdbFeaturedMovies.isNotEmpty()) {
                            item(key = "featured_movies") {
                                TvTmdbMovieRow(
                                    movies = tmdbFeaturedMovies,
                                    firstFocus = featuredMoviesFirstFocus,
                                    trailingPx = rowTrailingPx,
                                    cardWidth = landscapeCardWidth,
                                    onFocused = { index -> onRowFocused("featured_movies", index) },
                                    onHeroFocus = onHeroFocus,
                                    onOpenMovie = onOpenMovie,
                                )
                            }
                        } else if (showRowSkeletons) {
                            item(key = "featured_movies") {
                                // The landscape skeleton uses the same width as the real featured
                                // movie cards, so the swap keeps its layout.
                                TvRowSkeleton(cardWidth = landscapeCardWidth)
                            }
                        }
                        if (recentMovies.isNotEmpty()) {
                            item(key = "recent_movies") {
                                TvPosterRow(
                                    title = stringResource(R.string.recent_movies),
                                    items = recentMovies,
                                    firstFocus = recentMoviesFirstFocus,
                                    trailingPx = rowTrailingPx,
                                    onFocused = { index -> onRowFocused("recent_movies", index) },
                                    onHeroFocus = onHeroFocus,
                                    onOpenSeries = onOpenSeries,
                                    onOpenMovie = onOpenMovie,
                                )
                            }
                        }
                        if (tmdbTrendingSeries.isNotEmpty()) {
                            item(key = "trending_series") {
                                TvTmdbSeriesRow(
                                    title = stringResource(R.string.trending_series),
                                    series = tmdbTrendingSeries,
                                    firstFocus = trendingSeriesFirstFocus,
                                    trailingPx = rowTrailingPx,
                                    cardWidth = landscapeCardWidth,
                                    onFocused = { index -> onRowFocused("trending_series", index) },
                                    onHeroFocus = onHeroFocus,
                                    onOpenSeries = onOpenSeries,
                                )
                            }
                        } else if (showRowSkeletons) {
                            item(key = "trending_series") {
                                TvRowSkeleton(cardWidth = landscapeCardWidth)
                            }
                        }
                        if (tmdbFeaturedSeries.isNotEmpty()) {
                            item(key = "featured_series") {
                                // Unlike the trending series row, no cardWidth is passed here, so
                                // the row's default applies; its skeleton is the portrait variant.
                                TvTmdbSeriesRow(
                                    title = stringResource(R.string.featured_series),
                                    series = tmdbFeaturedSeries,
                                    firstFocus = featuredSeriesFirstFocus,
                                    trailingPx = rowTrailingPx,
                                    onFocused = { index -> onRowFocused("featured_series", index) },
                                    onHeroFocus = onHeroFocus,
                                    onOpenSeries = onOpenSeries,
                                )
                            }
                        } else if (showRowSkeletons) {
                            item(key = "featured_series") {
                                TvRowSkeleton()
                            }
                        }
                        if (recentSeries.isNotEmpty()) {
                            item(key = "recent_series") {
                                // Only onOpenSeries is passed to the recent series row.
                                TvPosterRow(
                                    title = stringResource(R.string.recent_series),
                                    items = recentSeries,
                                    firstFocus = recentSeriesFirstFocus,
                                    trailingPx = rowTrailingPx,
                                    onFocused = { index -> onRowFocused("recent_series", index) },
                                    onHeroFocus = onHeroFocus,
                                    onOpenSeries = onOpenSeries,
                                )
                            }
                        }
                        if (recentChannels.isNotEmpty()) {
                            item(key = "recent_channels") {
                                TvChannelRow(
                                    channels = recentChannels,
                                    firstFocus = recentChannelsFirstFocus,
                                    trailingPx = rowTrailingPx,
                                    cardWidth = landscapeCardWidth,
                                    onFocused = { index -> onRowFocused("recent_channels", index) },
                                    onHeroFocus = onHeroFocus,
                                    onPlayChannel = onPlayChannel,
                                )
                            }
                        }
                    }
                }
            }
        }
        // The overlay comes after the rows in the Box, so it covers them; it appears at once (no
        // enter transition) and fades out over 450 ms once revealed becomes true.
        AnimatedVisibility(
            visible = !revealed,
            modifier = Modifier.fillMaxSize(),
            enter = EnterTransition.None,
            exit = fadeOut(tween(450)),
        ) {
            HomeSkeleton(heroHeight, landscapeCardWidth)
        }
        // The expired-playlist banner sits over the top of the screen and takes precedence over
        // the clock banner.
        if (playlistExpired) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .background(Color(0xFFB00020)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.playlist_expired_banner),
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // TLS errors usually mean the device clock is wrong.
        val isClockError = remember(tmdbError) {
            // Lowercasing with Locale.ROOT keeps matching independent of the device language; a
            // null error becomes "" and never matches.
            val message = tmdbError?.lowercase(Locale.ROOT) ?: ""
            // Any error message containing one of these certificate-related fragments counts as a
            // clock error.
            message.isNotEmpty() && listOf(
                "chain validation", "certificate", "certpath", "trust anchor", "not yet valid",
            ).any { message.contains(it) }
        }
        // Hidden while the expired banner shows, since both would sit at the same top-centre
        // position.
        if (isClockError && !playlistExpired) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .background(Color(0xFF8A5A00)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.home_clock_error),
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Choosing a playlist switches to it and closes the overlay; Back closes it without
        // switching.
        if (showPlaylistSwitch) {
            TvPlaylistSwitchDialog(
                playlists,
                activePlaylistId,
                { profile ->
                    playlistSwitchViewModel.switchTo(profile)
                    showPlaylistSwitch = false
                },
                { showPlaylistSwitch = false },
            )
        }
    }
}

/**
 * Overlay de changement de playlist (télécommande). Navigation ↑/↓ + OK par clavier/télécommande.
 * `Back` ferme l'overlay. Carte compacte centrée, largeur 520dp, sur un fond quasi opaque.
 * Focus clavier : `Box(focusRequester + focusable)` + relais `onPreviewKeyEvent` + `LaunchedEffect(Unit)`
 * qui redemande le focus (20 tentatives au plus) tant que la carte ne l'a pas.
 */
@Composable
private fun TvPlaylistSwitchDialog(
    playlists: List<Profile>,
    selectedId: String,
    onChoisir: (Profile) -> Unit,
    onFermer: () -> Unit,
) {
    // Starts on the active playlist; an unknown selectedId gives -1, raised to 0, and the cursor
    // resets when the list or the selection changes.
    var curseur by remember(playlists, selectedId) {
        mutableStateOf(playlists.indexOfFirst { it.id == selectedId }.coerceAtLeast(0))
    }
    val requester = remember { FocusRequester() }
    var aLeFocus by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        var tentatives = 0
        while (tentatives < 20 && !aLeFocus) {
            // yield lets the overlay compose, and its requester attach, before each attempt.
            yield()
            runCatching { requester.requestFocus() }
            delay(80)
            tentatives++
        }
    }

    // The full-screen box itself is the focus target, so every key press on the remote reaches its
    // onPreviewKeyEvent.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xF20A0A0F))
            .focusRequester(requester)
            .focusable()
            .onFocusChanged { aLeFocus = it.isFocused }
            .onPreviewKeyEvent { ev ->
                val n = ev.nativeKeyEvent
                // Only key-down events are handled; key-up returns false and passes on.
                if (n.action != KeyEvent.ACTION_DOWN) {
                    false
                } else {
                    when (n.keyCode) {
                        KeyEvent.KEYCODE_BACK -> {
                            onFermer()
                        }

                        KeyEvent.KEYCODE_DPAD_UP -> {
                            // Wraps upward: with 3 playlists, cursor 0 becomes (0 - 1 + 3) % 3 =
                            // 2.
                            curseur = (curseur - 1 + playlists.size) % playlists.size
                        }

                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            // Wraps downward: with 3 playlists, cursor 2 becomes 0.
                            curseur = (curseur + 1) % playlists.size
                        }

                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                            // getOrNull guards the call, so an out-of-range cursor selects
                            // nothing.
                            playlists.getOrNull(curseur)?.let(onChoisir)
                        }
                    }
                    // Every key-down is consumed, handled or not, so left and right cannot move
                    // focus out from behind the overlay.
                    true
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .width(520.dp)
                .background(BgCard, RoundedCornerShape(16.dp))
                .border(1.dp, SurfaceBorder, RoundedCornerShape(16.dp))
                .padding(horizontal = 30.dp, vertical = 26.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.playlist_switch),
                color = TextPrimary,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(20.dp))
            playlists.forEachIndexed { index, playlist ->
                val isSelected = playlist.id == selectedId
                val isCursor = curseur == index
                // The cursor row gets a light fill; all other rows share one dark fill.
                val rowBg = when {
                    isCursor -> Color.White.copy(alpha = 0.10f)
                    else -> Color(0xFF141418)
                }
                // The cursor's white border wins over the red border of the active playlist when
                // both are on the same row.
                val rowBorder = when {
                    isCursor -> Color.White.copy(alpha = 0.55f)
                    isSelected -> AccentRed.copy(alpha = 0.55f)
                    else -> SurfaceBorder
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp)
                        .background(rowBg, RoundedCornerShape(12.dp))
                        .border(1.dp, rowBorder, RoundedCornerShape(12.dp))
                        .padding(horizontal = 18.dp, vertical = 15.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The check marks the active playlist; other rows show a dot.
                    Text(
                        text = if (isSelected) "✓" else "·",
                        modifier = Modifier.width(26.dp),
                        color = if (isSelected) AccentRed else TextSecondary,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = playlist.name,
                        color = TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = if (isCursor) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

// Reloads the Trakt content each time the screen is resumed.
private fun DisposableEffectScope.lifecycleObserverEffect(
    owner: LifecycleOwner,
    model: HomeViewModel,
): DisposableEffectResult {
    // Returns onDispose's result, so the enclosing DisposableEffect removes the observer; like the
    // first observer, it receives ON_RESUME at once when added to a resumed lifecycle.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) model.loadTraktContent()
    }
    owner.lifecycle.addObserver(observer)
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

/**
 * Routes a resume entry to its handler by stream type, with ids passed as strings.
 */
private fun continueWatchingClick(
    ui: ContinueWatchingUi,
    model: HomeViewModel,
    scope: CoroutineScope,
    onResume: (String, String, String, String) -> Unit,
    onPlay: (String) -> Unit,
    onSeries: (String) -> Unit,
    onMovie: (String, Int) -> Unit,
) {
    when (ui.item.streamType) {
        // MOVIE entries play directly from their stream URL and localId.
        StreamType.MOVIE -> onMovie(ui.item.streamUrl, ui.item.localId)
        // Resolving a series episode is a suspend call, so it runs in the given scope; the click
        // handler returns at once.
        StreamType.SERIES -> scope.launch { lancerReprise(ui, model, onResume, onSeries) }
        else -> onPlay(ui.item.streamUrl)
    }
}

// Reprend l'épisode d'une série (flux, localId, série, épisode) ; sans épisode joignable, ouvre la série.
private suspend fun lancerReprise(
    ui: ContinueWatchingUi,
    model: HomeViewModel,
    onResume: (String, String, String, String) -> Unit,
    onSeries: (String) -> Unit,
) {
    // Wraps the entry as a TraktResumeUi with progress 0, two nulls, and the entry's season and
    // episode, then asks the view model to resolve it.
    val lecture = model.resolveResumePlayback(HomeViewModel.TraktResumeUi(ui.item, 0f, null, null, ui.saison, ui.episode))
    val serie = lecture?.seriesId
    // Playback needs both a resolved result and its seriesId; otherwise the series page is opened
    // with the localId as a string.
    if (lecture != null && serie != null) onResume(lecture.url, ui.item.localId.toString(), serie, lecture.episodeId.toString())
    else onSeries(ui.item.localId.toString())
}

/**
 * Thin readers and writers over MutableState; reading value during composition subscribes the
 * caller to changes.
 */
private fun firstFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun secondFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun thirdFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setThirdFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads whether the profile picker is currently shown; switchProfile clears this flag before
 * switching.
 */
private fun isProfilePickerShown(state: MutableState<Boolean>): Boolean = state.value

private fun setProfilePickerShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Accepts any MutableState whose value is a String or a subtype, so it can read a nullable saved
 * section holder.
 */
private fun focusedSectionKey(state: MutableState<out String?>): String? = state.value

private fun savedRowIndex(state: MutableState<Int>): Int = state.value

/**
 * Writes the saved card index; internal, so rows in other files of the module can store their
 * focused index.
 */
internal fun setSavedRowIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

// Returns the remembered item index only when the row is the one that was last focused.
internal fun indexCible(sectionKey: MutableState<out String?>, rowIndex: MutableState<Int>, key: String): Int {
    // Example: the last focused section is "favorites" with index 4, so the favorites row gets 4
    // and every other row gets 0.
    if (key == focusedSectionKey(sectionKey)) {
        return savedRowIndex(rowIndex)
    }
    return 0
}

private fun isSnapping(state: MutableState<Boolean>): Boolean = state.value

private fun setSnapping(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Picks the requester of the first non-empty row, in display order.
private fun firstFocusRequester(
    moviesRequester: FocusRequester,
    continueWatchingRequester: FocusRequester,
    itemsARequester: FocusRequester,
    moreMoviesRequester: FocusRequester,
    itemsBRequester: FocusRequester,
    itemsCRequester: FocusRequester,
    seriesRequester: FocusRequester,
    moreSeriesRequester: FocusRequester,
    itemsDRequester: FocusRequester,
    movies: State<List<MatchedTmdbMovie>>,
    continueWatching: State<List<ContinueWatchingUi>>,
    itemsA: State<List<PlaylistItem>>,
    moreMovies: State<List<MatchedTmdbMovie>>,
    itemsB: State<List<PlaylistItem>>,
    itemsC: State<List<PlaylistItem>>,
    series: State<List<MatchedTmdbTv>>,
    moreSeries: State<List<MatchedTmdbTv>>,
    itemsD: State<List<PlaylistItem>>,
): FocusRequester? {
    // Checks run in parameter order and return at the first non-empty list; when every list is
    // empty, the result is null.
    if (movies.value.isNotEmpty()) return moviesRequester
    if (continueWatching.value.isNotEmpty()) return continueWatchingRequester
    if (itemsA.value.isNotEmpty()) return itemsARequester
    if (moreMovies.value.isNotEmpty()) return moreMoviesRequester
    if (itemsB.value.isNotEmpty()) return itemsBRequester
    if (itemsC.value.isNotEmpty()) return itemsCRequester
    if (series.value.isNotEmpty()) return seriesRequester
    if (moreSeries.value.isNotEmpty()) return moreSeriesRequester
    if (itemsD.value.isNotEmpty()) return itemsDRequester
    return null
}

private fun heroInfo(state: MutableState<HeroInfo>): HeroInfo = state.value

private fun readTextA(state: MutableState<String>): String = state.value

/**
 * The same mapping as the local requesterForSection in TvHomeScreen, taking the requesters as
 * parameters; a null or unknown key gives null.
 */
private fun requesterForSection(
    top10Requester: FocusRequester,
    traktHistoryRequester: FocusRequester,
    continueRequester: FocusRequester,
    favoritesRequester: FocusRequester,
    sportTodayRequester: FocusRequester,
    liveNowRequester: FocusRequester,
    traktResumeRequester: FocusRequester,
    traktWatchlistRequester: FocusRequester,
    featuredMoviesRequester: FocusRequester,
    recentMoviesRequester: FocusRequester,
    trendingSeriesRequester: FocusRequester,
    featuredSeriesRequester: FocusRequester,
    recentSeriesRequester: FocusRequester,
    recentChannelsRequester: FocusRequester,
    key: String?,
): FocusRequester? = when (key) {
    "favorites" -> favoritesRequester
    "trakt_resume" -> traktResumeRequester
    "continue" -> continueRequester
    "sport_today" -> sportTodayRequester
    "trakt_watchlist" -> traktWatchlistRequester
    "trakt_history" -> traktHistoryRequester
    "trending_series" -> trendingSeriesRequester
    "top10" -> top10Requester
    "featured_movies" -> featuredMoviesRequester
    "featured_series" -> featuredSeriesRequester
    "live_now" -> liveNowRequester
    "recent_movies" -> recentMoviesRequester
    "recent_series" -> recentSeriesRequester
    "recent_channels" -> recentChannelsRequester
    else -> null
}

private fun readTextB(state: MutableState<String>): String = state.value

private fun readTextC(state: MutableState<String>): String = state.value

// Scrolls the row list so that the row of [key] ends up vertically centered, cancelling any previous snap.
internal fun snapToRow(
    scope: CoroutineScope,
    snapJob: AtomicReference<Job?>,
    snapping: MutableState<Boolean>,
    sectionKey: MutableState<in String>,
    rowKeys: State<List<String>>,
    listState: LazyListState,
    rowTrailingPx: Int,
    key: String,
) {
    // The snapping flag and the section key are set before the scroll starts, even when the key is
    // not shown.
    setSnapping(snapping, true)
    sectionKey.value = key
    val index = rowKeys.value.indexOf(key)
    if (index >= 0) {
        val job = scope.launch {
            // A row outside the viewport is first scrolled in, so its layout info is available for
            // the centring step.
            if (listState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
                listState.animateScrollToItem(index)
            }
            val layoutInfo = listState.layoutInfo
            val info = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
            // If the row is still not laid out after the first scroll, the code settles for
            // scrolling to the row's index and skips centring.
            if (info == null) {
                listState.animateScrollToItem(index)
                return@launch
            }
            // Centres the row without its trailing spacer: with a 0..800 viewport, size 320 and
            // trailing 40, centerOffset is (800 - 280) / 2 = 260; a row taller than the viewport
            // gives 0 and is top-aligned.
            val centerOffset = ((layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset -
                (info.size - rowTrailingPx)) / 2).coerceAtLeast(0)
            // An item at offset 500 in that viewport gives delta 240 px; deltas under 1 px are
            // skipped to avoid no-op animations.
            val delta = (info.offset - layoutInfo.viewportStartOffset - centerOffset).toFloat()
            if (abs(delta) >= 1.0f) {
                listState.animateScrollBy(delta)
            }
        }
        // The new job replaces the stored one and the previous one is cancelled, so quick focus
        // changes only keep the latest scroll.
        snapJob.getAndSet(job)?.cancel()
    }
}

/**
 * Reader and writer pair for another Boolean state holder, with the same behaviour as the flag
 * helpers above.
 */
private fun nestedFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setNestedFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun switchProfile(
    model: PlaylistSwitchViewModel,
    profilePickerShown: MutableState<Boolean>,
    profile: Profile,
) {
    // The picker is hidden before the switch is requested, so it is already closed when the view
    // model acts on the new profile.
    setProfilePickerShown(profilePickerShown, false)
    model.switchTo(profile)
}

/** Lambdas composables de TvHomeScreen.kt. */
internal object ComposableSingletonsTvHomeScreenKt {
    /**
     * Composable lambda with a LazyItemScope receiver; the unchecked cast restores that receiver
     * type. It draws the default portrait skeleton: 10 tiles 4 dp apart, the same as
     * TvRowSkeleton().
     */
    @Suppress("UNCHECKED_CAST")
    internal val lambda_1: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(-345653945, false, @Composable fun LazyItemScope.() {
            TvRowSkeleton(PortraitCardWidth, 2f / 3f, 10, 4.dp)
        }) as @Composable LazyItemScope.() -> Unit

    /**
     * Same shape as the first lambda, but with 8 portrait tiles spaced 14 dp apart.
     */
    @Suppress("UNCHECKED_CAST")
    internal val lambda_2: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(-1696079723, false, @Composable fun LazyItemScope.() {
            TvRowSkeleton(PortraitCardWidth, 2f / 3f, 8, 14.dp)
        }) as @Composable LazyItemScope.() -> Unit
}

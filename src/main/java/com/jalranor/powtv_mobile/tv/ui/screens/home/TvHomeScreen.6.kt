package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.withResumed
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.jalranor.powtv_mobile.data.externe.DemandesExternes
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.components.LocalTvTraktWatched
import com.jalranor.powtv_mobile.tv.ui.components.ProfileAvatarContent
import com.jalranor.powtv_mobile.ui.viewmodel.ContinueWatchingUi
import com.jalranor.powtv_mobile.ui.viewmodel.DirectMaintenantViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.EssaiViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.HomeViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.PlaylistSwitchViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.SportViewModel
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val BgDeep = Color(0xFF000000)
private val BgCard = Color(0xFF141414)
internal val AccentRed = Color(0xFFE50914)
private val AccentGold = Color(0xFFFFBF00)
internal val TextPrimary = Color(0xFFFFFFFF)
internal val TextSecondary = Color(0xFFB3B3B3)
private val SurfaceBorder = Color(0x33FFFFFF)
private val RowTrailingSpace = 20.dp

// Disables the automatic vertical scroll that brings a focused child into view.
@OptIn(ExperimentalFoundationApi::class)
private val SansDefilementVertical = object : BringIntoViewSpec {
    // Returning zero for every child means focus changes never scroll the list by themselves;
    // onRowFocused does that scrolling.
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float = 0f
}

// Keeps the original bring-into-view spec available to the rows below the override.
@OptIn(ExperimentalFoundationApi::class)
private val LocalSpecRangee = staticCompositionLocalOf<BringIntoViewSpec?> { null }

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
    val directMaintenant by directMaintenantViewModel.programmes.collectAsState()
    val maintenantDirect by directMaintenantViewModel.maintenant.collectAsState()
    val sportAujourdhui by sportViewModel.aujourdhui.collectAsState()
    val maintenantSport by sportViewModel.maintenant.collectAsState()
    val joursRestants by essaiViewModel.joursRestants.collectAsState()
    val rappelInsistant by essaiViewModel.rappelInsistant.collectAsState()
    // Refreshes the remote resume points a few times while the screen stays open.
    LaunchedEffect(Unit) {
        // This makes five refreshes, two minutes apart, at 0, 2, 4, 6 and 8 minutes; the loop then
        // waits one more delay and ends. It is cancelled when the screen leaves composition. The
        // ON_RESUME observer below adds a refresh each time the screen comes back.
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
    val traktLifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets its own observer and onDispose removes the
    // old one.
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
    val heroReadyNotified = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // CHANNEL entries play directly from their url. SERIES entries open the series page instead of
    // playing. Every other type is played as a movie.
    val lancerReprise: (ContinueWatchingUi) -> Unit = { ui ->
        val item = ui.item
        when (item.type) {
            "CHANNEL" -> onPlayChannel(item.url)
            "SERIES" -> onOpenSeries(item.localId)
            else -> onPlayMovie(item.url, item.localId)
        }
    }
    val demandeReprise by DemandesExternes.reprise.collectAsState()
    // Handles a resume request coming from outside the app once the screen is resumed.
    LaunchedEffect(demandeReprise, continueWatching) {
        // The effect restarts whenever the request or the continue-watching list changes. A
        // pending 8 second wait is then cancelled and the match is retried with the new list. A
        // request with a localId matches only that item; a request without one takes the first
        // entry.
        val reprise = demandeReprise ?: return@LaunchedEffect
        val cible = if (reprise.localId != null) {
            continueWatching.firstOrNull { it.item.localId == reprise.localId }
        } else {
            continueWatching.firstOrNull()
        }
        if (cible != null) {
            // withResumed suspends until the lifecycle owner is resumed, so nothing starts while
            // the screen is in the background. The request is marked handled just before playback
            // or navigation runs.
            traktLifecycleOwner.withResumed {
                DemandesExternes.repriseTraitee(reprise)
                lancerReprise(cible)
            }
            return@LaunchedEffect
        }
        // When no entry matches, the request is still marked handled after 8 seconds. With a
        // localId, only "SERIES" and "MOVIE" open a detail page. Any other type, or a missing
        // localId, is dropped without navigating.
        delay(8_000L)
        val localId = reprise.localId
        traktLifecycleOwner.withResumed {
            DemandesExternes.repriseTraitee(reprise)
            if (localId != null) {
                when (reprise.type) {
                    "SERIES" -> onOpenSeries(localId)
                    "MOVIE" -> onOpenMovie(localId)
                }
            }
        }
    }
    LaunchedEffect(tmdbLoading, tmdbTrending, recentMovies, recentSeries, continueWatching) {
        // heroReadyNotified makes onHeroReady fire at most once. It fires as soon as any hero
        // source has items, or once TMDB loading has finished with nothing to show, so the caller
        // is not left waiting on an empty home.
        if (heroReadyNotified.value) return@LaunchedEffect
        val hasContent = tmdbTrending.isNotEmpty() || recentMovies.isNotEmpty() ||
            recentSeries.isNotEmpty() || continueWatching.isNotEmpty()
        if (hasContent || !tmdbLoading) {
            heroReadyNotified.value = true
            onHeroReady?.invoke()
        }
    }
    val configuration = LocalConfiguration.current
    // Half the screen height, clamped to 280..460 dp. Example: a 540 dp screen gives 270, raised
    // to 280; a 1080 dp screen gives 540, cut to 460.
    val heroHeight = (configuration.screenHeightDp.dp * 0.5f).coerceIn(280.dp, 460.dp)
    // Four cards across after 150 dp of margins, using integer division and clamped to 160..240
    // dp. Example: 960 dp wide gives (960 - 150) / 4 = 202 dp; 1920 dp gives 442, cut to 240.
    val landscapeCardWidth = ((configuration.screenWidthDp - 150) / 4)
        .coerceIn(160, 240)
        .dp
    var skeletonAllowed by remember { mutableStateOf(true) }
    // Row skeletons may only show during the first seconds of a loading phase.
    LaunchedEffect(tmdbRowsLoading) {
        // Each new loading phase reopens the window for 12 seconds. If loading ends sooner, the
        // restart cancels the wait and skeletonAllowed keeps its value. After the timeout it stays
        // false until the next loading phase.
        if (tmdbRowsLoading) {
            skeletonAllowed = true
            delay(12_000L)
            skeletonAllowed = false
        }
    }
    // Row skeletons show only while TMDB rows are loading and within the 12 second window. A
    // stalled load therefore ends with the rows hidden rather than a permanent placeholder.
    val showRowSkeletons by remember { derivedStateOf { tmdbRowsLoading && skeletonAllowed } }
    val hasAnyHomeContent = tmdbTrending.isNotEmpty() ||
        tmdbTrendingSeries.isNotEmpty() || tmdbFeaturedMovies.isNotEmpty() ||
        tmdbFeaturedSeries.isNotEmpty() || recentMovies.isNotEmpty() || recentSeries.isNotEmpty() ||
        recentChannels.isNotEmpty() || continueWatching.isNotEmpty() || favorites.isNotEmpty() ||
        traktHistory.isNotEmpty()
    var revealed by remember { mutableStateOf(false) }
    var skeletonTimedOut by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(8_000L)
        skeletonTimedOut = true
    }
    // revealed drives the full-screen HomeSkeleton overlay. It becomes true once no row skeletons
    // are needed, or after 8 seconds on screen. It goes back to false only while row skeletons are
    // needed, there is no content at all, and the 8 seconds have not passed.
    LaunchedEffect(showRowSkeletons, hasAnyHomeContent, skeletonTimedOut) {
        if (!showRowSkeletons) {
            revealed = true
        } else if (skeletonTimedOut) {
            revealed = true
        } else if (!hasAnyHomeContent) {
            revealed = false
        }
    }
    val listState = rememberLazyListState()
    val heroPlayFocus = remember { FocusRequester() }
    val playlists by playlistSwitchViewModel.playlists.collectAsState()
    val activePlaylistId by playlistSwitchViewModel.activePlaylistId.collectAsState()
    var showPlaylistSwitch by remember { mutableStateOf(false) }
    // Remembered across sub-pages so focus can be restored on return.
    var lastFocusedSection by rememberSaveable { mutableStateOf<String?>(null) }
    var lastFocusedIndex by rememberSaveable { mutableStateOf(0) }
    var userFocused by remember { mutableStateOf(false) }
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
        derivedStateOf {
            // Each condition here must match the one guarding the same row in the LazyColumn
            // below. onRowFocused uses a row's position in this list as its LazyColumn item index
            // for scrollToItem. For example, with only trending, continue and favorites present,
            // the list is [top10, continue, favorites], and focusing favorites scrolls to item 2.
            // showRowSkeletons is not a remember key, but it is still tracked because
            // derivedStateOf reads it as state.
            buildList {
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
            // This is the row focused when the home is asked to refocus, in this fixed priority
            // order. For example, trending movies win over continue watching, which wins over
            // favorites. Live, sport and Trakt rows are never picked here. The value is null when
            // none of these rows has items.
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
    // The first trending movie wins as the default hero. Otherwise it is the first
    // continue-watching item, then the first recent movie, then the first recent series.
    val heroMovie = tmdbTrending.firstOrNull()
    val heroItem = continueWatching.firstOrNull()?.item
        ?: recentMovies.firstOrNull()
        ?: recentSeries.firstOrNull()
    val heroInfo = remember(heroMovie, heroItem) {
        heroMovie?.toHero() ?: heroItem?.toHero()
    }
    var focusedHero by remember { mutableStateOf<HeroInfo?>(null) }
    // A focused card's hero replaces the default until focusHeroToken clears it. onHeroFocus
    // ignores focus loss and null heroes, so the last focused card stays on display after focus
    // moves to something with no hero.
    val displayedHero = focusedHero ?: heroInfo
    val hasHeroContent = displayedHero != null
    var focusedCardBackdrop by remember { mutableStateOf<String?>(null) }
    val onHeroFocus: (HeroInfo?, Boolean) -> Unit = { hero, focused ->
        if (focused && hero != null) {
            focusedHero = hero
            focusedCardBackdrop = hero.backdropUrl
        }
    }
    LaunchedEffect(Unit) {
        if (lastFocusedSection == null) {
            // Only a first visit jumps to the top; returning with a remembered section keeps the
            // restored position.
            listState.scrollToItem(0, 0)
        }
    }
    // First visit: waits for the trending row, then focuses its first card.
    LaunchedEffect(Unit) {
        if (lastFocusedSection != null) return@LaunchedEffect
        // Polls up to 40 times at 150 ms, about 6 seconds, for trending movies to arrive. The 120
        // ms pause lets the row compose before the request. requestFocus throws when its requester
        // is not attached to a focus target, and runCatching turns that into a no-op. userFocused
        // is checked again after the pause, so a move by the user wins.
        repeat(40) {
            if (userFocused) return@LaunchedEffect
            if (tmdbTrending.isNotEmpty()) {
                delay(120L)
                if (userFocused) return@LaunchedEffect
                runCatching { trendingMoviesFirstFocus.requestFocus() }
                return@LaunchedEffect
            }
            delay(150L)
        }
    }
    // Keys must match the ones built in sectionKeys; an unknown key yields null.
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
        // Polls up to 25 times at 100 ms, about 2.5 seconds, for the remembered row to appear.
        // Focus goes to that row's first card. A section without a requester ends the loop.
        repeat(25) {
            if (userFocused) return@LaunchedEffect
            if (sectionKeys.contains(section)) {
                val requester = requesterForSection(section) ?: return@LaunchedEffect
                delay(120L)
                if (userFocused) return@LaunchedEffect
                runCatching { requester.requestFocus() }
                return@LaunchedEffect
            }
            delay(100L)
        }
    }
    // Keyed on the hero item's localId, so extras load once per item. Heroes without an item, and
    // heroes that already have both a logo and an overview, are skipped. A new key restarts the
    // effect, so the 250 ms delay drops the load when focus passes over a card quickly.
    LaunchedEffect(displayedHero?.item?.localId) {
        val hero = displayedHero ?: return@LaunchedEffect
        val sourceItem = hero.item ?: return@LaunchedEffect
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
        // Zero or negative tokens do nothing, so the default of 0 never moves focus. Each new
        // positive value scrolls to the top and drops the focused hero so the default one shows
        // again. After 80 ms it focuses the first available row, or the hero play button when
        // there is no row but there is a hero.
        if (focusHeroToken <= 0) return@LaunchedEffect
        listState.animateScrollToItem(0, 0)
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
        // The effect restarts on each new backdrop and cancels the pending wait. Moving to another
        // card within the second therefore keeps the old backdrop.
        pendingBackdrop = focusedCardBackdrop
        delay(1000L)
        if (pendingBackdrop == focusedCardBackdrop) {
            displayedBackdrop = focusedCardBackdrop
        }
    }
    val snapJob = remember { AtomicReference<Job?>(null) }
    // RowTrailingSpace converted to pixels at the current density, e.g. 20 dp is 40 px at density
    // 2.
    val rowTrailingPx = with(LocalDensity.current) { RowTrailingSpace.roundToPx() }

    // Records the focused row and snaps the list so that row sits at the top.
    fun onRowFocused(section: String, index: Int) {
        // Setting userFocused stops both focus-restoring loops at their next check, so an
        // automatic request never takes focus the user has already moved. A section missing from
        // sectionKeys (index -1) still records focus but does not scroll.
        userFocused = true
        lastFocusedSection = section
        lastFocusedIndex = index
        val rowIndex = sectionKeys.indexOf(section)
        if (rowIndex >= 0) {
            // getAndSet stores the new scroll job and cancels the one it replaces. When focus
            // moves quickly across rows, only the latest scroll keeps running. scrollToItem puts
            // the row at the top with no animation.
            snapJob.getAndSet(scope.launch { listState.scrollToItem(rowIndex) })?.cancel()
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(BgDeep)) {
        // The debounced backdrop wins. Until a card has held focus for a second, the hero's own
        // backdrop is used.
        val backdropUrl = displayedBackdrop ?: displayedHero?.backdropUrl
        if (backdropUrl != null) {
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
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.35f to BgDeep.copy(alpha = 0.45f),
                    1f to BgDeep.copy(alpha = 0.88f),
                ),
            ),
        )
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    0f to BgDeep.copy(alpha = 0.8f),
                    0.55f to Color.Transparent,
                ),
            ),
        )
        Column(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.fillMaxWidth().height(heroHeight)) {
                joursRestants?.let { jours ->
                    val insistant = rappelInsistant && jours <= 2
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
                // The name falls back from the user profile's name to the stored profile name,
                // each used only when not blank, then to the active profile's name. With none of
                // these, the chip is hidden.
                val displayName = activeUserProfile?.name?.takeIf { it.isNotBlank() }
                    ?: activeUserProfileName?.takeIf { it.isNotBlank() }
                    ?: activeProfile?.name
                Row(
                    modifier = Modifier.align(Alignment.TopEnd).padding(top = 40.dp, end = 56.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The switch button only shows when there is more than one playlist.
                    if (playlists.size > 1) {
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
                    val shimmerPhase = rememberShimmerPhase()
                    val heroSourceItem = hero.item
                    // Extras are used only when they belong to the current hero's item. Results
                    // still held for a previous hero are ignored.
                    val extras = focusedExtras?.takeIf {
                        heroSourceItem != null && it.localId == heroSourceItem.localId
                    }
                    val logoUrl = hero.logoUrl ?: extras?.logoUrl
                    val overview = hero.overview ?: extras?.overview
                    val overviewLoading = extras != null && extras.loading && overview.isNullOrBlank()
                    // The shimmer stands in for the logo while there is no logo url and the extras
                    // have not yet tried to fetch one. Once logoTried is set with no url, the
                    // plain title is shown instead.
                    val logoPending = !(!logoUrl.isNullOrEmpty() || (extras != null && extras.logoTried))
                    val heroYear = hero.year
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(start = 56.dp, bottom = 22.dp)
                            .width(620.dp),
                    ) {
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
                            Box(
                                Modifier
                                    .padding(bottom = 4.dp)
                                    .height((heroHeight * 0.19f).coerceIn(52.dp, 112.dp))
                                    .fillMaxWidth(0.5f)
                                    .shimmer(shimmerPhase, RoundedCornerShape(8.dp)),
                            )
                        } else {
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
                            // Zero or missing votes are hidden. "%.1f" rounds to one decimal using
                            // the default locale's separator, e.g. 7.46 becomes "7.5".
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
                                // The fade is 28 dp expressed as a fraction of the list height,
                                // capped so the gradient stops stay in order on short lists.
                                // Example: 56 px on a 400 px list gives 0.14 at both ends. On a
                                // 200 px list the top stop is capped at 0.2 while the bottom stop
                                // is 0.28.
                                val top = (28.dp.toPx() / size.height).coerceIn(0f, 0.2f)
                                val bottom = (28.dp.toPx() / size.height).coerceIn(0f, 0.3f)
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
                        // Each if/else here must stay in step with sectionKeys. The top row uses
                        // the item key "top10_movies", while its section key is "top10". Skeleton
                        // items share the key of the row they stand in for.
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
                            item(key = "top10_movies") {
                                TvRowSkeleton()
                            }
                        }
                        if (traktHistory.isNotEmpty()) {
                            item(key = "trakt_history") {
                                TvPosterRow(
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
                                TvRowSkeleton(cardWidth = landscapeCardWidth)
                            }
                        }
                        if (recentMovies.isNotEmpty()) {
                            item(key = "recent_movies") {
                                TvPosterRow(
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
                                TvTmdbSeriesRow(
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
                                TvPosterRow(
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
        // Only the exit is animated. The overlay is present from the first frame and fades out
        // over 450 ms once revealed.
        AnimatedVisibility(
            visible = !revealed,
            modifier = Modifier.fillMaxSize(),
            enter = EnterTransition.None,
            exit = fadeOut(tween(450)),
        ) {
            HomeSkeleton(heroHeight, landscapeCardWidth)
        }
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
            // Lowercasing uses Locale.ROOT so the match does not depend on the device language. A
            // null error gives false.
            val message = tmdbError?.lowercase(Locale.ROOT) ?: ""
            message.isNotEmpty() && listOf(
                "chain validation", "certificate", "certpath", "trust anchor", "not yet valid",
            ).any { message.contains(it) }
        }
        // Both banners sit at the top centre, so the clock warning is hidden while the expired
        // banner shows.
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
        if (showPlaylistSwitch) {
            TvPlaylistSwitchDialog(
                playlists,
                activePlaylistId,
                { profile ->
                    playlistSwitchViewModel.switchTo(profile)
                    // Choosing a playlist switches to it and closes the dialog; dismissing only
                    // closes it.
                    showPlaylistSwitch = false
                },
                { showPlaylistSwitch = false },
            )
        }
    }
}

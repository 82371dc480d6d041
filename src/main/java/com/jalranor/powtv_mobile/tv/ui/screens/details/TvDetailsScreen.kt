/*
 * Builds the TV details page for a movie or series from the state flows of DetailsViewModel. The
 * header holds the backdrop, the logo or title, metadata, synopsis, the play button and icon
 * actions, and DetailsColumnContent renders the sections below it. Both share state created here:
 * per-episode focus requesters, the last focused episode, and contenuAuFocus, which, when true,
 * swaps the logo for the collapsed title and hides the synopsis. A lifecycle observer reloads the
 * source on each later resume and restores focus, and a download failure is reported by toast
 * before its status is reset.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.details

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.DetailsViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.PersonUi
import kotlinx.coroutines.launch

/**
 * This palette is internal so DetailsCards and the other files of this package can use it.
 */
internal val AccentRed = Color(0xFFE50914)
internal val TextPrimary = Color(0xFFFFFFFF)
internal val TextSecondary = Color(0xFFB3B3B3)
internal val TextMuted = Color(0xFF8A8A8F)
internal val SurfaceBorder = Color(0x33FFFFFF)
internal val BgGlass = Color(0x26FFFFFF)
internal val Surface0 = Color(0xFF141414)

/**
 * Fiche TV d'un film ou d'une série : fond, titre, bouton de lecture et actions, puis les
 * sections (sources, saisons et épisodes, casting, similaires, autres profils, fiche technique).
 * [onWatchSeries] reçoit l'URL de l'épisode, l'id local de la série, son id Xtream et l'id de
 * l'épisode.
 */
@Composable
fun TvDetailsScreen(
    onWatchVod: (url: String, localId: Int) -> Unit,
    onWatchSeries: (url: String, localId: Int, seriesId: String, episodeId: Int) -> Unit,
    onRelatedClick: (Int, StreamType) -> Unit,
    onActorClick: (PersonUi) -> Unit,
    viewModel: DetailsViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val item by viewModel.item.collectAsState()
    val introuvable by viewModel.introuvable.collectAsState()
    // Flows passed down to DetailsColumnContent are kept as State objects, not delegated values,
    // so the child reads .value itself.
    val seasons = viewModel.seasons.collectAsState()
    val selectedSeason = viewModel.selectedSeason.collectAsState()
    val episodes = viewModel.episodes.collectAsState()
    val episodesWatchedSummary = viewModel.episodesWatchedSummary.collectAsState()
    val resumeEpisodeId = viewModel.resumeEpisodeId.collectAsState()
    val resumeTime by viewModel.resumeTime.collectAsState()
    val tmdbBackdropUrl = viewModel.tmdbBackdropUrl.collectAsState()
    val tmdbPosterUrl = viewModel.tmdbPosterUrl.collectAsState()
    val tmdbLogoUrl by viewModel.tmdbLogoUrl.collectAsState()
    val tmdbOverview by viewModel.tmdbOverview.collectAsState()
    val tmdbRating by viewModel.tmdbRating.collectAsState()
    val tmdbDureeMin by viewModel.tmdbDureeMin.collectAsState()
    val tmdbCast = viewModel.tmdbCast.collectAsState()
    val tmdbSimilar = viewModel.tmdbSimilar.collectAsState()
    val alternateSources by viewModel.alternateSources.collectAsState()
    val crossProfileAlternates = viewModel.crossProfileAlternates.collectAsState()
    val traktConnected by viewModel.traktConnected.collectAsState()
    val traktWatched by viewModel.traktWatched.collectAsState()
    val traktInWatchlist by viewModel.traktInWatchlist.collectAsState()
    val downloadStatus by viewModel.downloadStatus.collectAsState()

    val listState = rememberLazyListState()
    val playButtonFocus = remember { FocusRequester() }
    // Episode focus requesters are kept in a snapshot map, and dernierEpisodeFocus remembers which
    // episode last had focus. Both are handed to restoreFocusAfterDelay together with the play
    // button requester.
    val focusEpisodes = remember { mutableStateMapOf<Int, FocusRequester>() }
    val dernierEpisodeFocus = remember { mutableStateOf<Int?>(null) }
    val contenuAuFocus = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Au retour du lecteur : la fiche est relue (reprise, marques « vu ») et le focus rendu.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // premierResume lives inside the effect, so it starts over whenever the lifecycle owner
        // changes. The first ON_RESUME only restores focus. Later ones first call selectSource
        // with the current item's localId to reload it.
        var premierResume = true
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
            if (!premierResume) viewModel.item.value?.let { viewModel.selectSource(it.localId) }
            premierResume = false
            scope.launch { restoreFocusAfterDelay(dernierEpisodeFocus, focusEpisodes, playButtonFocus) }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // false shows the failure toast and true shows nothing. Either non-null outcome is then passed
    // to resetDownloadStatus, while null does nothing.
    LaunchedEffect(downloadStatus) {
        if (downloadStatus == false) Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show()
        if (downloadStatus != null) viewModel.resetDownloadStatus()
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val currentItem = item
        // Until the item loads, only the black background is drawn. The unknown text appears once
        // introuvable is true, and the early return skips the whole header and all sections.
        if (currentItem == null) {
            if (introuvable) Text(stringResource(R.string.unknown), Modifier.align(Alignment.Center), color = TextSecondary)
            return@Box
        }
        (tmdbBackdropUrl.value ?: currentItem.backdropUrl ?: tmdbPosterUrl.value)?.let { fond ->
            AsyncImage(
                model = fond,
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopEnd).fillMaxWidth(0.75f).fillMaxHeight(0.8f),
                contentScale = ContentScale.Crop,
                alpha = 0.45f,
            )
        }
        // The backdrop falls back from the TMDB backdrop to the item's backdrop to the TMDB
        // poster, and is skipped if all three are null. This gradient keeps the left side black,
        // fades to 0.7 alpha black at 55% of the width, and is transparent at the right edge, so
        // text stays readable over the image.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(0f to Color.Black, 0.55f to Color.Black.copy(alpha = 0.7f), 1f to Color.Transparent),
            ),
        )

        Column(Modifier.fillMaxSize()) {
            val serie = currentItem.streamType == StreamType.SERIES
            // For a series the play target is the episode whose id equals resumeEpisodeId,
            // otherwise the first loaded episode. A movie has no target.
            val targetEp = if (serie) {
                episodes.value.find { it.id == resumeEpisodeId.value } ?: episodes.value.firstOrNull()
            } else null
            // For a series the resume time is kept only when it belongs to the target episode. If
            // resumeEpisodeId is not among the loaded episodes, targetEp falls back to the first
            // one and the time is dropped, so the button never offers another episode's position.
            // A movie's resume time always passes.
            val effectiveResumeTime = resumeTime?.takeIf { !serie || (targetEp != null && targetEp.id == resumeEpisodeId.value) }

            Column(Modifier.padding(start = 64.dp, top = 40.dp, end = 64.dp)) {
                val titre = viewModel.cleanDisplayTitle(currentItem.name)
                // The logo is drawn only while contenuAuFocus is false. When the flag is true, or
                // when there is no logo URL, TitleText is drawn with replie set to the same flag.
                if (tmdbLogoUrl != null && !contenuAuFocus.value) {
                    AsyncImage(
                        model = tmdbLogoUrl,
                        contentDescription = titre,
                        modifier = Modifier.heightIn(max = 110.dp).widthIn(max = 420.dp),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    TitleText(replie = contenuAuFocus.value, displayTitle = titre)
                }
                Spacer(Modifier.height(10.dp))
                // TMDB values win over playlist values, and a rating of 0 or below is dropped.
                // 7.25 renders as "★ 7.3", with the default locale's decimal separator.
                val infos = listOfNotNull(
                    viewModel.anneeFiche(currentItem)?.toString(),
                    tmdbDureeMin?.let { "$it min" } ?: currentItem.duration,
                    (tmdbRating ?: currentItem.rating)?.takeIf { it > 0.0 }?.let { "★ %.1f".format(it) },
                    currentItem.genre,
                )
                if (infos.isNotEmpty()) Text(infos.joinToString("  ·  "), color = TextSecondary, fontSize = 15.sp)
                // The synopsis (TMDB overview first, then the playlist plot) is hidden while
                // contenuAuFocus is true and capped at three lines otherwise.
                if (!contenuAuFocus.value) {
                    (tmdbOverview ?: currentItem.plot)?.let { resume ->
                        Spacer(Modifier.height(10.dp))
                        Text(resume, Modifier.fillMaxWidth(0.6f), color = TextPrimary.copy(alpha = 0.85f), fontSize = 15.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                }
                Spacer(Modifier.height(18.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // For a movie, play passes the item's own stream URL and localId. For a series
                    // it runs PlayEpisodeAction on the target episode, and does nothing if no
                    // episode is loaded.
                    Button(
                        onClick = {
                            if (!serie) onWatchVod(currentItem.streamUrl, currentItem.localId)
                            else targetEp?.let { PlayEpisodeAction(viewModel, it, onWatchSeries, currentItem)() }
                        },
                        modifier = Modifier.focusRequester(playButtonFocus),
                        colors = ButtonDefaults.colors(
                            containerColor = TextPrimary,
                            contentColor = Color.Black,
                            focusedContainerColor = AccentRed,
                            focusedContentColor = TextPrimary,
                        ),
                        contentPadding = PaddingValues(horizontal = 26.dp, vertical = 12.dp),
                    ) {
                        PlayButtonContent(currentItem, targetEp, effectiveResumeTime)
                    }
                    IconActionButton(
                        if (currentItem.isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        stringResource(if (currentItem.isFavorite) R.string.remove_from_favorites else R.string.add_to_favorites),
                    ) { viewModel.toggleFavorite() }
                    // Trakt buttons appear only when the account is connected and the item has a
                    // TMDB id.
                    if (traktConnected && currentItem.tmdbId != null) {
                        IconActionButton(
                            if (traktWatched) Icons.Default.CheckCircle else Icons.Outlined.CheckCircle,
                            stringResource(R.string.trakt_history),
                        ) { viewModel.toggleTraktWatched() }
                        IconActionButton(
                            if (traktInWatchlist) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                            stringResource(R.string.trakt_my_list),
                        ) { viewModel.toggleTraktWatchlist() }
                    }
                    // The toast shows before the download call. For a movie the target episode
                    // passed is null.
                    IconActionButton(Icons.Default.Download, stringResource(R.string.downloads)) {
                        Toast.makeText(context, context.getString(R.string.content_downloading), Toast.LENGTH_SHORT).show()
                        viewModel.download(targetEp)
                    }
                }
            }

            // The source list puts the current item first, followed by the alternates.
            DetailsColumnContent(
                columnScope = this,
                listState = listState,
                allSources = listOf(currentItem) + alternateSources,
                currentItem = currentItem,
                viewModel = viewModel,
                seasons = seasons,
                episodesWatchedSummary = episodesWatchedSummary,
                selectedSeason = selectedSeason,
                episodes = episodes,
                resumeEpisodeId = resumeEpisodeId,
                focusEpisodes = focusEpisodes,
                dernierEpisodeFocus = dernierEpisodeFocus,
                tmdbBackdropUrl = tmdbBackdropUrl,
                tmdbPosterUrl = tmdbPosterUrl,
                onPlayEpisode = onWatchSeries,
                context = context,
                tmdbCast = tmdbCast,
                onActeurClick = onActorClick,
                tmdbSimilar = tmdbSimilar,
                onItemClick = onRelatedClick,
                crossProfileAlternates = crossProfileAlternates,
                contenuAuFocus = contenuAuFocus,
            ).Content()
        }
    }
}

/** Bouton rond à icône ; son libellé apparaît quand il a le focus. */
@Composable
private fun IconActionButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    // Focus is mirrored into local state so the label slides in beside the icon only on the
    // focused button.
    var focus by remember { mutableStateOf(false) }
    Button(
        onClick = onClick,
        modifier = Modifier.onFocusChanged { focus = it.isFocused },
        colors = ButtonDefaults.colors(
            containerColor = BgGlass,
            contentColor = TextPrimary,
            focusedContainerColor = TextPrimary,
            focusedContentColor = Color.Black,
        ),
        contentPadding = PaddingValues(12.dp),
    ) {
        // The tint is read from the TV material LocalContentColor, which the button sets from its
        // colors, so the icon turns black on focus along with the label.
        Icon(icon, contentDescription, Modifier.size(22.dp), androidx.tv.material3.LocalContentColor.current)
        AnimatedVisibility(visible = focus) { IconActionButtonLabel(contentDescription) }
    }
}

/** Titre de section des fiches. */
@Composable
internal fun SectionTitle(text: String) {
    // The 64 dp horizontal padding matches the header and section start padding, so titles line
    // up.
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 64.dp),
        color = TextPrimary,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Élément de liste dont le contenu reçoit la portée de l'élément. */
internal fun LazyListScope.itemGarderVisible(content: @Composable LazyItemScope.() -> Unit) {
    // Inside item the receiver is the LazyItemScope. It is passed as this to
    // ItemGarderVisibleContent, whose result is invoked right away.
    item { ItemGarderVisibleContent(content, this)() }
}

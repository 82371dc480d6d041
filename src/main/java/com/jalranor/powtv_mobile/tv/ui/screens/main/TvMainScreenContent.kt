/*
 * Renders the screen for whichever TvTab is selected and connects each screen's callbacks to
 * caller-owned MutableState holders and host lambdas. Search, Home, Guide and Sport hand a channel
 * to live TV by writing its stream URL into requestedLiveChannelUrlState and then switching
 * selectedTabState to LiveTv. TvLiveTvScreen reads that URL as its preferred channel and sets it
 * back to null through onPreferredChannelHandled. Live TV, Guide and Sport report sidebar
 * visibility into three separate boolean states. Drawer and tab focus moves run as coroutines
 * launched on the supplied scope.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.tv.material3.DrawerState

import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.tv.ui.screens.guide.TvGuideScreen
import com.jalranor.powtv_mobile.tv.ui.screens.home.TvHomeScreen
import com.jalranor.powtv_mobile.tv.ui.screens.livetv.TvLiveTvScreen
import com.jalranor.powtv_mobile.tv.ui.screens.movies.TvMoviesScreen
import com.jalranor.powtv_mobile.tv.ui.screens.search.TvSearchScreen
import com.jalranor.powtv_mobile.tv.ui.screens.series.TvSeriesScreen
import com.jalranor.powtv_mobile.tv.ui.screens.settings.TvSettingsScreen
import com.jalranor.powtv_mobile.tv.ui.screens.sport.TvSportScreen
import com.jalranor.powtv_mobile.ui.viewmodel.HomeViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TvMainScreenContent(
    private val onOpenMovie: (Int) -> Unit,
    private val onOpenSeries: (Int) -> Unit,
    private val requestedLiveChannelUrlState: MutableState<String?>,
    private val selectedTabState: MutableState<TvTab>,
    private val onPlayMovie: (String, Int) -> Unit,
    private val onPlaySeries: (String, Int, String, Int) -> Unit,
    private val homeViewModel: HomeViewModel,
    private val isAppReadyState: MutableState<Boolean>,
    private val onPlayChannel: (String) -> Unit,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val tabFocusRequesters: Map<TvTab, FocusRequester>,
    private val focusManager: FocusManager,
    private val onLogout: () -> Unit,
    private val onNavigateToEditProfile: () -> Unit,
    private val onManageProfiles: () -> Unit,
    private val homeHeroFocusTokenState: MutableState<Int>,
    private val isLiveTvSidebarVisibleState: MutableState<Boolean>,
    private val isGuideSidebarVisibleState: MutableState<Boolean>,
    private val isSportSidebarVisibleState: MutableState<Boolean>
) : @Composable () -> Unit {
  /**
   * Reading selectedTabState.value here makes the whole when block recompose on a tab change, and
   * each remember keeps one lambda instance across recompositions until one of its keys changes.
   */
  @Composable
  override fun invoke() {
      // Each tab composes its own screen; when the tab changes, the old screen's remembered
      // state is dropped instead of being read by the new screen.
      when (selectedTabState.value) {
        TvTab.Search -> {
          // TvSearchScreen's movie callback passes a String and an id; the adapter ignores the
          // String and forwards only the id to onOpenMovie.
          TvSearchScreen(
            onOpenMovie = remember(onOpenMovie) { { _: String, movieId: Int -> onOpenMovie(movieId) } },
            onOpenSeries = onOpenSeries,
            onPlayLiveChannel = remember(requestedLiveChannelUrlState, selectedTabState) {
                { url: String ->
                    requestedLiveChannelUrlState.value = url
                    // The URL is written before the tab changes, so TvLiveTvScreen already sees it
                    // as preferredChannelUrl when it first composes.
                    selectedTabState.value = TvTab.LiveTv
                }
            },
          )
        }
        TvTab.Home -> {
          // Besides the live-channel hand-off, the shortcut callbacks only switch
          // selectedTabState, and focusHeroToken passes the current token value straight through
          // on every recomposition.
          TvHomeScreen(
            onPlayMovie = onPlayMovie,
            onPlaySeries = onPlaySeries,
            onOpenMovie = onOpenMovie,
            onOpenSeries = onOpenSeries,
            onPlayChannel = remember(requestedLiveChannelUrlState, selectedTabState) {
                { url: String ->
                    requestedLiveChannelUrlState.value = url
                    selectedTabState.value = TvTab.LiveTv
                }
            },
            onLiveTvClick = remember(selectedTabState) { { selectedTabState.value = TvTab.LiveTv } },
            onSportClick = remember(selectedTabState) { { selectedTabState.value = TvTab.Sport } },
            onSearchClick = remember(selectedTabState) { { selectedTabState.value = TvTab.Search } },
            onSettingsClick = remember(selectedTabState) { { selectedTabState.value = TvTab.Settings } },
            onHeroReady = remember(homeViewModel, isAppReadyState) {
                {
                    // The loading flag is read when the hero reports ready, not when the lambda is
                    // built; if TMDB rows are still loading, the call does nothing and
                    // isAppReadyState keeps its previous value.
                    if (!homeViewModel.tmdbRowsLoading.value) {
                        isAppReadyState.value = true
                    }
                }
            },
            focusHeroToken = homeHeroFocusTokenState.value,
            viewModel = homeViewModel,
          )
        }
        TvTab.LiveTv -> {
          // After onPreferredChannelHandled the URL is null, so later compositions pass null until
          // another tab writes a new URL; the key-less remember calls capture the sidebar state
          // once, which holds because those fields are vals.
          TvLiveTvScreen(
            preferredChannelUrl = requestedLiveChannelUrlState.value,
            onPreferredChannelHandled = remember(requestedLiveChannelUrlState) { { requestedLiveChannelUrlState.value = null } },
            onPlayChannel = onPlayChannel,
            onSidebarVisibilityChanged = remember { { isVisible: Boolean -> isLiveTvSidebarVisibleState.value = isVisible } },
            onOpenDrawerFromSidebar = remember(scope, drawerState, tabFocusRequesters) {
                { launchDrawerFocus(scope, drawerState, tabFocusRequesters) }
            },
            onFocusDrawer = remember(scope, selectedTabState, drawerState, tabFocusRequesters, focusManager) {
                { launchFocusTab(scope, drawerState, selectedTabState, tabFocusRequesters, focusManager) }
            },
          )
        }
        TvTab.Guide -> {
          // The guide passes a whole PlaylistItem, and only its streamUrl goes into the
          // live-channel hand-off.
          TvGuideScreen(
            onPlayChannel = remember(requestedLiveChannelUrlState, selectedTabState) {
                { channel: PlaylistItem ->
                    requestedLiveChannelUrlState.value = channel.streamUrl
                    selectedTabState.value = TvTab.LiveTv
                }
            },
            onSidebarVisibilityChanged = remember { { isVisible: Boolean -> isGuideSidebarVisibleState.value = isVisible } },
          )
        }
        TvTab.Sport -> {
          // Works like the guide hand-off, but the sidebar callback here is called
          // onSidebarVisibleChange.
          TvSportScreen(
            onWatchChannel = remember(requestedLiveChannelUrlState, selectedTabState) {
                { channel: PlaylistItem ->
                    requestedLiveChannelUrlState.value = channel.streamUrl
                    selectedTabState.value = TvTab.LiveTv
                }
            },
            onSidebarVisibleChange = remember { { isVisible: Boolean -> isSportSidebarVisibleState.value = isVisible } },
          )
        }
        TvTab.Movies -> {
          TvMoviesScreen(onOpenMovie = onOpenMovie)
        }
        TvTab.Series -> {
          TvSeriesScreen(onOpenSeries = onOpenSeries)
        }
        TvTab.Settings -> {
          // onPlayM3uUrl sends a path through onPlayMovie with -1 as the id, since no media id
          // exists for it.
          TvSettingsScreen(
            onLogout = onLogout,
            onNavigateToEditProfile = onNavigateToEditProfile,
            onManageProfiles = onManageProfiles,
            onOpenDrawerFromSidebar = remember(scope, drawerState, tabFocusRequesters) {
                { launchSettingsDrawer(scope, drawerState, tabFocusRequesters) }
            },
            onPlayContent = remember(onPlayChannel, onPlayMovie, onOpenSeries) {
                { streamUrl: String, mediaId: Int, streamType: StreamType ->
                    when (streamType) {
                        // Only the URL is used for live streams; mediaId is ignored.
                        StreamType.LIVE -> onPlayChannel(streamUrl)
                        StreamType.MOVIE -> onPlayMovie(streamUrl, mediaId)
                        // Series are opened by id instead of played, so streamUrl is ignored; any
                        // stream type not listed falls to else and does nothing.
                        StreamType.SERIES -> onOpenSeries(mediaId)
                        else -> Unit
                    }
                }
            },
            onPlayM3uUrl = remember(onPlayMovie) { { path: String -> onPlayMovie(path, -1) } },
          )
        }
      }
  }

  /**
   * Returns as soon as the coroutine is launched, so the caller does not wait for the drawer and
   * focus work in focusLiveTvTab; the parameters shadow the fields of the same name and get the
   * same values from invoke.
   */
  private fun launchDrawerFocus(
    scope: CoroutineScope,
    drawerState: DrawerState,
    tabFocusRequesters: Map<TvTab, FocusRequester>
  ) {
    scope.launch {
      focusLiveTvTab(drawerState, tabFocusRequesters)
    }
  }

  private fun launchSettingsDrawer(
    scope: CoroutineScope,
    drawerState: DrawerState,
    tabFocusRequesters: Map<TvTab, FocusRequester>
  ) {
    scope.launch {
      // A new TvMainScreenDrawerFocusEffect is built for each call and invoked with the launched
      // coroutine's own scope as its argument.
      TvMainScreenDrawerFocusEffect(drawerState, tabFocusRequesters)(this)
    }
  }

  /**
   * Unlike the drawer helpers, this also passes selectedTabState and focusManager, which
   * focusHomeTab receives along with the drawer state and requesters.
   */
  private fun launchFocusTab(
    scope: CoroutineScope,
    drawerState: DrawerState,
    selectedTabState: MutableState<TvTab>,
    tabFocusRequesters: Map<TvTab, FocusRequester>,
    focusManager: FocusManager
  ) {
    scope.launch {
      focusHomeTab(drawerState, selectedTabState, tabFocusRequesters, focusManager)
    }
  }
}

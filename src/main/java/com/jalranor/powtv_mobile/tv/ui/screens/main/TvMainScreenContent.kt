package com.jalranor.powtv_mobile.tv.ui.screens.main

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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

/**
 * Content of the main screen that composes one screen for the selected tab. The MutableState
 * fields are shared with the caller, so the writes made here decide which tab, channel and sidebar
 * state the caller sees next.
 */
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
) : Function2<Composer, Int, Unit> {
  override fun invoke(activeContentComposer: Composer, _internalParamCounter: Int) {
    sourceInformation(activeContentComposer, "C:TvMainScreen.kt#y1g4hs")
    // Content is skipped only when the parameters are unchanged and the composer allows skipping
    if (_internalParamCounter and 0x3 != 0x2 || !activeContentComposer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-1374087920, _internalParamCounter, -1,
            "com.jalranor.powtv_mobile.tv.ui.screens.main.TvMainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TvMainScreen.kt:481)")
      }
      // Each tab has its own replace group with a distinct key. When the tab changes, the old
      // screen's remembered state is dropped instead of being read by the new screen. Every start
      // must be matched by the end at the bottom of its branch.
      when (selectedTabState.value) {
        TvTab.Search -> {
          activeContentComposer.startReplaceGroup(-1612978735)
          sourceInformation(activeContentComposer, "487@25426L28,489@25549L147,482@25046L672")
          TvSearchScreen(
            onOpenMovie = activeContentComposer.rememberGroup(-1612967219, { changed(onOpenMovie) }) {
                { _: String, movieId: Int -> onOpenMovie(movieId) }
            },
            onOpenSeries = onOpenSeries,
            onPlayLiveChannel = activeContentComposer.rememberGroup(-1612963164, { changed(requestedLiveChannelUrlState) or changed(selectedTabState) }) {
                { url: String ->
                    requestedLiveChannelUrlState.value = url
                    // The URL is written before the tab switch, so it is already in place when the
                    // Live TV screen composes and reads it as its preferred channel.
                    selectedTabState.value = TvTab.LiveTv
                }
            },
            modifier = null,
            composer = activeContentComposer,
            changed = ((0x40 shl 3) and 0x1c00) or (0x6 and 0x0),
            mask0 = 0x1
          )
          activeContentComposer.endReplaceGroup()
        }
        TvTab.Home -> {
          activeContentComposer.startReplaceGroup(-1612955350)
          sourceInformation(activeContentComposer, "499@26015L147,503@26204L30,504@26275L29,505@26346L30,506@26420L32,513@26988L115,494@25753L1433")
          TvHomeScreen(
            onPlayMovie = onPlayMovie,
            onPlaySeries = onPlaySeries,
            onOpenMovie = onOpenMovie,
            onOpenSeries = onOpenSeries,
            onPlayLiveChannel = activeContentComposer.rememberGroup(-1612948252, { changed(requestedLiveChannelUrlState) or changed(selectedTabState) }) {
                { url: String ->
                    requestedLiveChannelUrlState.value = url
                    // Same order as the search handler: URL first, then the tab.
                    selectedTabState.value = TvTab.LiveTv
                }
            },
            onGoToLiveTv = activeContentComposer.rememberGroup(-1612942321, { changed(selectedTabState) }) { { selectedTabState.value = TvTab.LiveTv } },
            onGoToSport = activeContentComposer.rememberGroup(-1612940050, { changed(selectedTabState) }) { { selectedTabState.value = TvTab.Sport } },
            onGoToSearch = activeContentComposer.rememberGroup(-1612937777, { changed(selectedTabState) }) { { selectedTabState.value = TvTab.Search } },
            onGoToSettings = activeContentComposer.rememberGroup(-1612935407, { changed(selectedTabState) }) { { selectedTabState.value = TvTab.Settings } },
            onHeroFirstMediaLoaded = activeContentComposer.rememberGroup(-1612917148, { changedInstance(homeViewModel) or changed(isAppReadyState) }) {
                {
                    // Readiness is only set once the TMDB rows have finished loading. If they are
                    // still loading, this call leaves the flag false and nothing here retries it.
                    if (!homeViewModel.tmdbRowsLoading.value) {
                        isAppReadyState.value = true
                    }
                }
            },
            focusHeroToken = homeHeroFocusTokenState.value,
            modifier = null,
            contentPadding = null,
            composer = activeContentComposer,
            changed = 0,
            changed1 = 0,
            mask0 = 0xf800
          )
          activeContentComposer.endReplaceGroup()
        }
        TvTab.LiveTv -> {
          activeContentComposer.startReplaceGroup(-1612908494)
          sourceInformation(activeContentComposer, "520@27352L34,522@27492L103,525@27645L308,532@27994L456,518@27223L1249")
          // The requested URL is cleared through onPreferredChannelHandled after the screen has
          // used it, so later recompositions do not apply the same request again.
          TvLiveTvScreen(
            preferredChannelUrl = requestedLiveChannelUrlState.value,
            onPreferredChannelHandled = activeContentComposer.rememberGroup(-1612905581, { changed(requestedLiveChannelUrlState) }) { { requestedLiveChannelUrlState.value = null } },
            onPlayChannel = onPlayChannel,
            onSidebarVisibilityChanged = activeContentComposer.rememberGroup(-1612901032, { false }) { { isVisible: Boolean -> isLiveTvSidebarVisibleState.value = isVisible } },
            onOpenDrawerFromSidebar = activeContentComposer.rememberGroup(-1612895931, { changedInstance(scope) or changedInstance(drawerState) or changedInstance(tabFocusRequesters) }) {
                { launchDrawerFocus(scope, drawerState, tabFocusRequesters) }
            },
            onFocusDrawer = activeContentComposer.rememberGroup(-1612884615, { changedInstance(scope) or changed(selectedTabState) or changedInstance(drawerState) or changedInstance(tabFocusRequesters) or changedInstance(focusManager) }) {
                { launchFocusTab(scope, drawerState, selectedTabState, tabFocusRequesters, focusManager) }
            },
            modifier = null,
            composer = activeContentComposer,
            changed = 3072,
            mask0 = 0x40
          )
          activeContentComposer.endReplaceGroup()
        }
        TvTab.Guide -> {
          activeContentComposer.startReplaceGroup(-1612866672)
          sourceInformation(activeContentComposer, "546@28852L155,550@29058L46,542@28551L575")
          TvGuideScreen(
            onPlayChannel = activeContentComposer.rememberGroup(-1612857460, { changed(requestedLiveChannelUrlState) or changed(selectedTabState) }) {
                { channel: PlaylistItem ->
                    requestedLiveChannelUrlState.value = channel.streamUrl
                    // Guide picks carry the channel's stream URL over to the Live TV tab in the
                    // same order: URL first, then tab.
                    selectedTabState.value = TvTab.LiveTv
                }
            },
            onSidebarVisibilityChanged = activeContentComposer.rememberGroup(-1612850977, { false }) { { isVisible: Boolean -> isGuideSidebarVisibleState.value = isVisible } },
            modifier = null,
            composer = activeContentComposer,
            changed = 48,
            mask0 = 0x4
          )
          activeContentComposer.endReplaceGroup()
        }
        TvTab.Sport -> {
          activeContentComposer.startReplaceGroup(-1612845901)
          sourceInformation(activeContentComposer, "554@29349L155,558@29555L46,552@29205L418")
          TvSportScreen(
            onPlayChannel = activeContentComposer.rememberGroup(-1612841556, { changed(requestedLiveChannelUrlState) or changed(selectedTabState) }) {
                { channel: PlaylistItem ->
                    requestedLiveChannelUrlState.value = channel.streamUrl
                    // Sport picks hand over the stream URL the same way as guide picks.
                    selectedTabState.value = TvTab.LiveTv
                }
            },
            onSidebarVisibilityChanged = activeContentComposer.rememberGroup(-1612835073, { false }) { { isVisible: Boolean -> isSportSidebarVisibleState.value = isVisible } },
            modifier = null,
            composer = activeContentComposer,
            changed = 48,
            mask0 = 0x4
          )
          activeContentComposer.endReplaceGroup()
        }
        TvTab.Movies -> {
          activeContentComposer.startReplaceGroup(-1612831654)
          sourceInformation(activeContentComposer, "560@29662L41")
          TvMoviesScreen(
            onOpenMovie = onOpenMovie,
            modifier = null,
            composer = activeContentComposer,
            changed = ((0x40 shl 3) and 0x1c00) or (0x6 and 0x0),
            mask0 = 0x2
          )
          activeContentComposer.endReplaceGroup()
        }
        TvTab.Series -> {
          activeContentComposer.startReplaceGroup(-1612829092)
          sourceInformation(activeContentComposer, "561@29742L43")
          TvSeriesScreen(
            onOpenSeries = onOpenSeries,
            modifier = null,
            composer = activeContentComposer,
            changed = ((0x40 shl 3) and 0x1c00) or (0x6 and 0x0),
            mask0 = 0x2
          )
          activeContentComposer.endReplaceGroup()
        }
        TvTab.Settings -> {
          activeContentComposer.startReplaceGroup(-1612825260)
          // M3U paths are played through the movie callback with -1 in place of a media id.
          sourceInformation(activeContentComposer, "566@30082L310,573@30427L388,583@31020L33,562@29824L1251")
          TvSettingsScreen(
            onLogout = onLogout,
            onNavigateToEditProfile = onNavigateToEditProfile,
            onManageProfiles = onManageProfiles,
            onOpenDrawerFromSidebar = activeContentComposer.rememberGroup(-1612817945, { changedInstance(scope) or changedInstance(drawerState) or changedInstance(tabFocusRequesters) }) {
                { launchSettingsDrawer(scope, drawerState, tabFocusRequesters) }
            },
            onPlayContent = activeContentComposer.rememberGroup(-1612806827, { changed(onPlayChannel) or changed(onPlayMovie) or changed(onOpenSeries) }) {
                { streamUrl: String, mediaId: Int, streamType: StreamType ->
                    when (streamType) {
                        // Live streams play by URL, and movies by URL plus id. Series are not
                        // played here; only their id is passed on to open them. Any other stream
                        // type is ignored.
                        StreamType.LIVE -> onPlayChannel(streamUrl)
                        StreamType.MOVIE -> onPlayMovie(streamUrl, mediaId)
                        StreamType.SERIES -> onOpenSeries(mediaId)
                        else -> Unit
                    }
                }
            },
            onPlayM3uUrl = activeContentComposer.rememberGroup(-1612788206, { changed(onPlayMovie) }) { { path: String -> onPlayMovie(path, -1) } },
            modifier = null,
            composer = activeContentComposer,
            changed = ((0x30 shl 3) and 0x1c00) or (0x6 and 0x0),
            mask0 = 0x40
          )
          activeContentComposer.endReplaceGroup()
        }
      }
      // Closes the trace event, which was only opened when tracing was active.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Parameters are unchanged and skipping is allowed, so the previously composed content is
      // kept as it is.
      activeContentComposer.skipToGroupEnd()
    }
  }

  // Keeps a value in its own replace group and recomputes it when it was invalidated or never stored
  @Suppress("UNCHECKED_CAST")
  private inline fun <T> Composer.rememberGroup(
    groupKey: Int,
    invalid: Composer.() -> Boolean,
    calculation: () -> T
  ): T {
    startReplaceGroup(groupKey)
    sourceInformation(this, "CC(remember):TvMainScreen.kt#9igjgp")
    // Each change check reads and stores its own slot ahead of the remembered value, so this order
    // must stay the same on every composition. The checks are joined with a non-short-circuit `or`
    // for the same reason: every slot is visited each time.
    val isInvalid = invalid()
    var value = rememberedValue()
    // Composer.Empty means nothing was stored yet, so the first pass always computes. A check that
    // returns false keeps the first value for as long as this group lives.
    if (isInvalid || value === Composer.Empty) {
      value = calculation()
      updateRememberedValue(value)
    }
    endReplaceGroup()
    // The cast is unchecked, so each group key must only ever hold values of one type.
    return value as T
  }

  /**
   * Work is launched on the given scope so that suspending drawer and focus steps run outside the
   * click callback. The job ends if that scope is cancelled.
   */
  private fun launchDrawerFocus(
    scope: CoroutineScope,
    drawerState: DrawerState,
    tabFocusRequesters: Map<TvTab, FocusRequester>
  ) {
    scope.launch {
      openDrawerCoroutine(drawerState, tabFocusRequesters)
    }
  }

  /**
   * Same launch pattern for the settings screen's sidebar, using its own drawer routine.
   */
  private fun launchSettingsDrawer(
    scope: CoroutineScope,
    drawerState: DrawerState,
    tabFocusRequesters: Map<TvTab, FocusRequester>
  ) {
    scope.launch {
      settingsDrawerCoroutine(drawerState, tabFocusRequesters)
    }
  }

  /**
   * Also receives the selected tab state and focus manager, so the routine can work out which
   * tab's requester to focus.
   */
  private fun launchFocusTab(
    scope: CoroutineScope,
    drawerState: DrawerState,
    selectedTabState: MutableState<TvTab>,
    tabFocusRequesters: Map<TvTab, FocusRequester>,
    focusManager: FocusManager
  ) {
    scope.launch {
      focusTabCoroutine(drawerState, selectedTabState, tabFocusRequesters, focusManager)
    }
  }
}

/*
 * Lays out the main TV content to the right of the sidebar, shifting it by an animated left
 * padding that follows whether the sidebar is visible and whether it is expanded. All state
 * holders, callbacks, the drawer state and the focus requesters are passed unchanged to
 * TvMainScreenContent, which is built and invoked in one step inside the padded box. The set of
 * Trakt-watched ids is provided to everything below through LocalTvTraktWatched, so the content
 * reads it from the composition rather than taking it as an argument.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.main

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.DrawerState
import com.jalranor.powtv_mobile.tv.ui.components.LocalTvTraktWatched
import com.jalranor.powtv_mobile.ui.viewmodel.HomeViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds constructor inputs only; sidebarVisible is a plain value fixed for this instance, whereas
 * sidebarExpand and traktWatchedSet are read as State, so changes to them recompose invoke.
 */
internal class TvMainScreenSidebarContent(
    private val sidebarVisible: Boolean,
    private val expandedSidebarWidth: Dp,
    private val collapsedSidebarWidth: Dp,
    private val sidebarExpand: State<Boolean>,
    private val traktWatchedSet: State<Set<Int>>,
    private val onOpenMovie: (Int) -> Unit,
    private val onOpenSeries: (Int) -> Unit,
    private val requestedLiveChannelUrl: androidx.compose.runtime.MutableState<String?>,
    private val selectedTab: androidx.compose.runtime.MutableState<TvTab>,
    private val onPlayMovie: (String, Int) -> Unit,
    private val onPlaySeries: (String, Int, String, Int) -> Unit,
    private val homeViewModel: HomeViewModel,
    private val isAppReady: androidx.compose.runtime.MutableState<Boolean>,
    private val onPlayChannel: (String) -> Unit,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val tabFocusRequesters: Map<TvTab, FocusRequester>,
    private val focusManager: FocusManager,
    private val onLogout: () -> Unit,
    private val onNavigateToEditProfile: () -> Unit,
    private val onManageProfiles: () -> Unit,
    private val homeHeroFocusToken: androidx.compose.runtime.MutableState<Int>,
    private val isLiveTvSidebarVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val isGuideSidebarVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val isSportSidebarVisible: androidx.compose.runtime.MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A hidden sidebar gives no padding; otherwise the width follows sidebarExpand, for
        // example an expandedSidebarWidth of 240.dp while expanded and collapsedSidebarWidth once
        // it collapses.
        val targetStartPadding =
            if (!sidebarVisible) 0.dp else if (sidebarExpand.value) expandedSidebarWidth else collapsedSidebarWidth
        // Animates toward the target over 220 ms with FastOutSlowInEasing instead of jumping, so
        // the content slides as the sidebar grows or shrinks; a new target set mid-animation
        // continues from the current value.
        val animatedStartPadding by animateDpAsState(
            targetValue = targetStartPadding,
            animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing),
            label = "contentStartPad",
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = animatedStartPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Reading traktWatchedSet.value here means a change to the watched set recomposes this
            // provider and supplies the new set to the content.
            CompositionLocalProvider(LocalTvTraktWatched provides traktWatchedSet.value) {
                // The trailing () invokes the composable content object immediately, so it renders
                // inside this provider and box.
                TvMainScreenContent(
                    onOpenMovie = onOpenMovie,
                    onOpenSeries = onOpenSeries,
                    requestedLiveChannelUrlState = requestedLiveChannelUrl,
                    selectedTabState = selectedTab,
                    onPlayMovie = onPlayMovie,
                    onPlaySeries = onPlaySeries,
                    homeViewModel = homeViewModel,
                    isAppReadyState = isAppReady,
                    onPlayChannel = onPlayChannel,
                    scope = scope,
                    drawerState = drawerState,
                    tabFocusRequesters = tabFocusRequesters,
                    focusManager = focusManager,
                    onLogout = onLogout,
                    onNavigateToEditProfile = onNavigateToEditProfile,
                    onManageProfiles = onManageProfiles,
                    homeHeroFocusTokenState = homeHeroFocusToken,
                    isLiveTvSidebarVisibleState = isLiveTvSidebarVisible,
                    isGuideSidebarVisibleState = isGuideSidebarVisible,
                    isSportSidebarVisibleState = isSportSidebarVisible,
                )()
            }
        }
    }
}

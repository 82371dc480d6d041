/*
 * Builds the Android TV main screen: a modal side drawer of tabs, the body for the selected tab, a
 * boot splash and a full-screen overlay that blocks input while a playlist switch runs.
 * TvMainScreen owns the screen state (selected tab, readiness, pending sync, per-tab availability
 * flags) and hands it, with setter lambdas, to TvMainScreenDrawer and TvMainScreenContent.
 * Readiness turns true once the home view model stops loading, or at once when a non-home launch
 * page is configured; until then the splash covers everything. TvNavItem draws one drawer entry,
 * and SidebarClock shows a clock that refreshes every second.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.main

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.DrawerValue
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.ModalNavigationDrawer
import androidx.tv.material3.Text
import androidx.tv.material3.rememberDrawerState
import com.jalranor.powtv_mobile.data.externe.DemandesExternes
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.components.BandeauConnexionsSatureesTv
import com.jalranor.powtv_mobile.tv.ui.components.TvPlaylistLoadingScreen
import com.jalranor.powtv_mobile.tv.ui.screens.login.PowtvScanLogo
import com.jalranor.powtv_mobile.ui.viewmodel.HomeViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.PlaylistSwitchViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.SettingsViewModel
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/** Durée des animations d'entrée/sortie de la sidebar (ms). */
private const val SidebarAnimMs = 220

/**
 * Écran principal Android TV : tiroir de navigation latéral, contenu de
 * l'onglet sélectionné, splash de démarrage et overlay de changement de
 * playlist.
 */
@Composable
fun TvMainScreen(
    onLogout: () -> Unit,
    onNavigateToEditProfile: () -> Unit,
    onManageProfiles: () -> Unit,
    onPlayChannel: (String) -> Unit,
    onPlayMovie: (String, Int) -> Unit,
    onPlaySeries: (String, Int, String, Int) -> Unit,
    onOpenMovie: (Int) -> Unit,
    onOpenSeries: (Int) -> Unit,
) {
    // Fixed width of the icon column, passed to the drawer items, the clock and the content so
    // icons and the time line up whether the rail is collapsed or expanded.
    val iconBoxWidth = 72.dp
    // Saved across configuration changes, so a recreated screen keeps the current tab instead of
    // going back to the launch page.
    var selectedTab by rememberSaveable { mutableStateOf(TvTab.Home) }
    // Drives the splash; because it is saved, a recreated screen does not show the splash again or
    // reapply the launch page.
    var isAppReady by rememberSaveable { mutableStateOf(false) }

    // Une reprise demandée de l'extérieur ramène sur l'accueil une fois l'app prête.
    val repriseExterne = DemandesExternes.reprise.collectAsState().value
    // Keyed on both values, so a resume request that arrives before the app is ready is applied as
    // soon as isAppReady becomes true. Any non-null value is enough, but the same value emitted
    // again does not rerun the effect.
    LaunchedEffect(repriseExterne, isAppReady) {
        if (repriseExterne != null && isAppReady) selectedTab = TvTab.Home
    }

    var sidebarLoaded by rememberSaveable { mutableStateOf(0) }
    // Held at this level so it survives tab switches; only TvMainScreenContent reads it and writes
    // it, through the setter lambda passed below.
    var pendingSync by rememberSaveable { mutableStateOf<String?>(null) }
    // One requester per tab, remembered so each keeps the same identity across recompositions; the
    // drawer attaches them and the drawer-open effect below targets them.
    val tabFocusRequesters = remember { TvTab.values().associateWith { FocusRequester() } }

    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    // À l'ouverture du tiroir, le focus revient sur l'onglet sélectionné.
    LaunchedEffect(drawerState.currentValue, selectedTab) {
        // Does nothing when the drawer closes; it reruns both when the drawer opens and when the
        // tab changes while it is open.
        if (drawerState.currentValue != DrawerValue.Open) return@LaunchedEffect
        // Lets the drawer content compose and attach its requesters before focus is requested.
        yield()
        // requestFocus throws when the requester is not yet attached to a node, so the failure is
        // swallowed rather than crashing the screen.
        runCatching { tabFocusRequesters[selectedTab]?.requestFocus() }
    }

    val sidebarExpandedWidth = 190.dp

    // ViewModels de l'écran principal.
    val settingsVM = hiltViewModel<SettingsViewModel>()
    // Both view models come from Hilt and are scoped to the current navigation owner, so the
    // content below shares this same HomeViewModel instance.
    val homeVM = hiltViewModel<HomeViewModel>()
    val playlistVM = hiltViewModel<PlaylistSwitchViewModel>()

    val defaultLaunchPage by settingsVM.defaultLaunchPage.collectAsState()
    val sidebarExpand by settingsVM.sidebarExpand.collectAsState()
    val guideTabEnabled by settingsVM.guideTabEnabled.collectAsState()

    // Either signal is enough to show the overlay, so it stays visible even if the switch flag and
    // the progress value do not change at the same moment.
    val syncEnCours by playlistVM.basculeEnCours.collectAsState()
    val syncProgress by playlistVM.syncProgress.collectAsState()
    val syncingName by playlistVM.syncingName.collectAsState()

    // L'overlay de chargement est visible tant qu'une bascule de playlist est en cours.
    val basculePlaylistEnCours = syncEnCours || syncProgress != null

    // Tmdb déjà vus (Trakt), suivis en direct.
    val traktWatchedTmdbs by homeVM.traktWatchedTmdbsLive.collectAsState()

    // Reruns when the launch-page setting changes, which cancels any earlier waiter. The child
    // coroutine waits for the first emission where loading is false, then marks the app ready.
    // Example: "movies" selects TvTab.Movies and marks the app ready at once, so no splash waits
    // on home loading. "home" or any unknown value selects TvTab.Home and leaves readiness to the
    // waiter.
    LaunchedEffect(defaultLaunchPage) {
        launch {
            homeVM.isLoading.first { !it }
            isAppReady = true
        }
        // Skipped after the app is ready, so a later settings change does not move the user off
        // the tab they chose.
        if (!isAppReady) {
            val initialTab = when (defaultLaunchPage) {
                "livetv" -> TvTab.LiveTv
                "movies" -> TvTab.Movies
                "series" -> TvTab.Series
                else -> TvTab.Home
            }
            selectedTab = initialTab
            if (initialTab != TvTab.Home) isAppReady = true
        }
    }

    // Effet machine à écrire du logo de la barre latérale (« powtv »).
    val showExpandedBrand = sidebarExpand
    val brandTypewriter = "powtv"
    // Number of brand letters shown; plain remember, so the animation replays after recreation.
    var brandVisibleChars by remember { mutableStateOf(0) }
    // On expansion, the five letters of "powtv" appear one every 35 ms, so the word is complete
    // after about 175 ms. Collapsing resets the count to 0 right away, and a change in the middle
    // of the animation cancels the running loop.
    LaunchedEffect(showExpandedBrand) {
        brandVisibleChars = 0
        if (showExpandedBrand) {
            for (i in 1..brandTypewriter.length) {
                delay(35L)
                brandVisibleChars = i
            }
        }
    }

    // Availability of the Live TV, Guide and Sport tabs, set by the content through the setters
    // below and read to compute guideAvailable. These flags are not saved, so they start as true
    // again after recreation.
    var liveTvEnabled by remember { mutableStateOf(true) }
    var guideEnabled by remember { mutableStateOf(true) }
    var sportEnabled by remember { mutableStateOf(true) }

    // Retour : revient d'abord à l'accueil, puis un double appui quitte l'application.
    val context = LocalContext.current
    var backPressedOnce by remember { mutableStateOf(false) }
    val pressBackAgainToExit = stringResource(R.string.press_back_again_to_exit)
    // Back on any tab other than Home returns to Home and clears the exit flag. On Home, the first
    // press shows a toast and arms a two-second window, and a second press inside that window
    // closes every activity of the task. If the context is not an Activity, the second press does
    // nothing.
    BackHandler {
        if (selectedTab != TvTab.Home) {
            selectedTab = TvTab.Home
            backPressedOnce = false
        } else {
            if (backPressedOnce) {
                (context as? Activity)?.finishAffinity()
            } else {
                backPressedOnce = true
                Toast.makeText(context, pressBackAgainToExit, Toast.LENGTH_SHORT).show()
                // Runs in the screen scope, so leaving the composition cancels the timer along
                // with the screen.
                scope.launch {
                    delay(2000)
                    backPressedOnce = false
                }
            }
        }
    }

    // Returning true from onPreviewKeyEvent consumes the key before any child sees it, so D-pad
    // and back keys are all ignored while a switch runs.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            // Tant qu'une bascule de playlist est en cours, toutes les touches
            // sont consommées : rien ne doit pouvoir déclencher d'action.
            .onPreviewKeyEvent { basculePlaylistEnCours },
        contentAlignment = Alignment.TopStart,
    ) {
        // Only reflects the currently selected tab; every other tab counts as available.
        val guideAvailable = when (selectedTab) {
            TvTab.LiveTv -> liveTvEnabled
            TvTab.Guide -> guideEnabled
            TvTab.Sport -> sportEnabled
            else -> true
        }

        // With the expanded sidebar, the left part of the content darkens behind the drawer. The
        // collapsed rail uses a transparent scrim, so the content stays fully visible next to it.
        val scrimBrush = if (sidebarExpand) {
            Brush.horizontalGradient(
                0.0f to Color.Black.copy(alpha = 0.6f),
                0.45f to Color.Transparent,
            )
        } else {
            SolidColor(Color.Transparent)
        }

        // The drawer value given to drawerContent lets TvMainScreenDrawer render differently when
        // open or closed.
        ModalNavigationDrawer(
            drawerState = drawerState,
            scrimBrush = scrimBrush,
            drawerContent = { drawerValue ->
                TvMainScreenDrawer(drawerValue,
                    guideAvailable,
                    sidebarExpandedWidth,
                    iconBoxWidth,
                    tabFocusRequesters,
                    selectedTab,
                    { selectedTab = it },
                    sidebarExpand,
                    showExpandedBrand,
                    brandTypewriter,
                    brandVisibleChars,
                    guideTabEnabled)
            },
        ) {
            TvMainScreenContent(guideAvailable,
                sidebarExpandedWidth,
                iconBoxWidth,
                sidebarExpand,
                traktWatchedTmdbs,
                onOpenMovie,
                onOpenSeries,
                pendingSync,
                { pendingSync = it },
                selectedTab,
                { selectedTab = it },
                onPlayMovie,
                onPlaySeries,
                homeVM,
                isAppReady,
                { isAppReady = it },
                onPlayChannel,
                scope,
                drawerState,
                tabFocusRequesters,
                focusManager,
                onLogout,
                onNavigateToEditProfile,
                onManageProfiles,
                sidebarLoaded,
                liveTvEnabled,
                { liveTvEnabled = it },
                guideEnabled,
                { guideEnabled = it },
                sportEnabled,
                { sportEnabled = it })
        }

        // Drawn after the drawer in the same Box, so it covers it until readiness; it fades out
        // when the app becomes ready.
        AnimatedVisibility(
            visible = !isAppReady,
            exit = fadeOut(),
        ) {
            TvBootSplash()
        }

        // Overlay plein écran de chargement de playlist : couvre la sidebar
        // (enfant du Box racine) pendant toute la bascule de playlist.
        if (basculePlaylistEnCours) {
            // Declared after the splash, so it sits above both the drawer and the splash.
            Box(modifier = Modifier
                .fillMaxSize()
                .background(Color(0xF2000000))) {
                // An unknown playlist name shows as an empty title rather than null.
                TvPlaylistLoadingScreen(
                    title = syncingName.orEmpty(),
                    progress = syncProgress,
                )
            }
        }

        // Bandeau global des connexions saturées, rendu après l'overlay de
        // chargement pour rester visible par-dessus.
        BandeauConnexionsSatureesTv(
            modifier = Modifier.align(Alignment.TopCenter),
        )
    }
}

// ── Splash de démarrage TV ──────

@Composable
internal fun TvBootSplash() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // Black full-screen background with the animated logo centred, shown only while the app is
        // not ready.
        PowtvScanLogo(textStyle = MaterialTheme.typography.displayLarge)
    }
}

/**
 * Draws one drawer entry as a transparent TV Button. Focus draws a red gradient with a red glow,
 * while the selected but unfocused state draws a faint white fill plus a left accent bar. The
 * label slides in and out with isExpanded, and the optional flags can stop D-pad focus from
 * leaving the item up or down.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TvNavItem(
    tab: TvTab,
    isSelected: Boolean,
    isExpanded: Boolean,
    iconBoxWidth: Dp,
    focusRequester: FocusRequester? = null,
    focusUpDetached: Boolean = false,
    focusDownDetached: Boolean = false,
    itemHeight: Dp = 48.dp,
    onClick: () -> Unit,
) {
    // Tracked locally from onFocusChanged because the background, the icon tint and the accent bar
    // all depend on focus.
    var isFocused by remember { mutableStateOf(false) }

    val shape = remember { RoundedCornerShape(14.dp) }
    val accent = remember { Color(0xFFE50914) }

    // Rebuilt only when focus or selection changes; focus wins over selection when both are true.
    val backgroundModifier = remember(isFocused, isSelected) {
        when {
            isFocused -> Modifier
                .shadow(
                    elevation = 12.dp,
                    shape = shape,
                    ambientColor = accent,
                    spotColor = accent,
                )
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color(0xFFF6121D),
                            Color(0xFFB00610),
                        ),
                    ),
                    shape = shape,
                )
            isSelected -> Modifier.background(Color.White.copy(alpha = 0.12f), shape)
            else -> Modifier
        }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(itemHeight),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Container, border and focused scale are all neutral, so every focus visual comes from
        // backgroundModifier. That modifier is applied after the focus modifiers, inside the
        // button's area.
        Button(
            onClick = onClick,
            modifier = Modifier
                .fillMaxSize()
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .focusProperties {
                    // Cancel keeps focus on this item when that direction is pressed, instead of
                    // moving to a neighbour.
                    if (focusUpDetached) up = FocusRequester.Cancel
                    if (focusDownDetached) down = FocusRequester.Cancel
                }
                .onFocusChanged { isFocused = it.isFocused }
                .then(backgroundModifier),
            scale = ButtonDefaults.scale(focusedScale = 1.0f),
            colors = ButtonDefaults.colors(
                containerColor = Color.Transparent,
                contentColor = if (isSelected) Color.White else Color.White.copy(alpha = 0.7f),
                focusedContainerColor = Color.Transparent,
                focusedContentColor = Color.White,
            ),
            shape = ButtonDefaults.shape(shape = shape),
            border = ButtonDefaults.border(
                border = Border(BorderStroke(1.dp, Color.Transparent)),
                focusedBorder = Border(BorderStroke(0.dp, Color.Transparent)),
            ),
            contentPadding = PaddingValues(0.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Icône centrée dans une zone de largeur fixe.
                Box(
                    modifier = Modifier.width(iconBoxWidth),
                    contentAlignment = Alignment.Center,
                ) {
                    // Uses the same string as the label, so the item stays described even while
                    // the label is hidden in the collapsed rail.
                    Icon(
                        imageVector = tab.icon,
                        contentDescription = stringResource(tab.titleRes),
                        modifier = Modifier.size(24.dp),
                        tint = when {
                            isFocused -> Color.White
                            isSelected -> accent
                            else -> Color(0xFFB5B5BE)
                        },
                    )
                }
                // The label enters and leaves from half its own width to the left, in step with
                // the SidebarAnimMs timing used by the other sidebar animations.
                AnimatedVisibility(
                    visible = isExpanded,
                    enter = fadeIn(tween(SidebarAnimMs)) +
                        slideInHorizontally(tween(SidebarAnimMs, easing = FastOutSlowInEasing)) { -it / 2 },
                    exit = fadeOut(tween(SidebarAnimMs)) +
                        slideOutHorizontally(tween(SidebarAnimMs, easing = FastOutSlowInEasing)) { -it / 2 },
                ) {
                    Text(
                        text = stringResource(tab.titleRes),
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
        // Trait latéral pour l'item sélectionné non focusé
        AnimatedVisibility(
            visible = isSelected && !isFocused,
            enter = fadeIn(tween(SidebarAnimMs)),
            exit = fadeOut(tween(SidebarAnimMs)),
        ) {
            // Drawn in the outer Box at CenterStart, so it overlays the left edge of the button,
            // vertically centred.
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(20.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(accent),
            )
        }
    }
}

// ── SidebarClock : horloge locale dans le rail latéral ──────────────────────────────────────

@Composable
internal fun SidebarClock(isExpanded: Boolean, iconBoxWidth: Dp) {
    // Captured once per composition, so a change of system locale while the rail is shown is not
    // picked up.
    val locale = remember {
        Locale.getDefault()
    }
    var now by remember { mutableStateOf(ZonedDateTime.now()) }
    // Refreshes every second until the composable leaves, which cancels the loop. Only changes of
    // the minute or day alter the displayed text.
    LaunchedEffect(Unit) {
        while (true) {
            now = ZonedDateTime.now()
            delay(1000L)
        }
    }

    // 24-hour hours and minutes, for example 09:05, whatever the locale's usual clock format.
    val timeString = remember(now) {
        DateTimeFormatter.ofPattern("HH:mm")
            .withLocale(locale)
            .format(now)
    }

    // Localized day name, day of month and short month. The first letter is capitalized because
    // some locales give lowercase day names, for example "lundi" becomes "Lundi".
    val dateString = remember(now) {
        DateTimeFormatter.ofPattern("EEEE dd MMM")
            .withLocale(locale)
            .format(now)
            .replaceFirstChar { it.uppercase(locale) }
    }

    // L'heure occupe la zone d'icône ; la date n'apparaît que barre dépliée.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The time sits in the same fixed-width column as the nav icons, so it stays visible when
        // the rail is collapsed.
        Box(
            modifier = Modifier.width(iconBoxWidth),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = timeString,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
            )
        }
        // The date appears only in the expanded rail and is kept on one line so it cannot push the
        // rail taller.
        AnimatedVisibility(
            visible = isExpanded,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Text(
                text = dateString,
                style = MaterialTheme.typography.bodySmall,
                color = Color.White.copy(alpha = 0.7f),
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

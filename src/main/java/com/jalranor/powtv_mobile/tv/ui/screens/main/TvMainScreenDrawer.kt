/*
 * Builds the main screen's side rail and the tab content beside it. Both composables are thin
 * wrappers that pass the caller's values and callbacks on to TvTabSidebarContent and
 * TvMainScreenSidebarContent. Those take MutableState parameters, so EtatRelais turns each getter
 * and callback pair into a state: reads call back to the caller's value, and writes call the
 * caller's change callback. The rail's width animates between a narrow icon width and the expanded
 * width. The narrow width is computed the same way in both composables.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.main

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.DrawerState
import androidx.tv.material3.DrawerValue
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.ui.viewmodel.HomeViewModel
import kotlinx.coroutines.CoroutineScope

/** État lu chez l'appelant et écrit par son rappel. */
private class EtatRelais<T>(private val lire: () -> T, private val ecrire: (T) -> Unit) : MutableState<T> {
    /**
     * Nothing is stored. Each read calls lire, and each write goes straight to ecrire, so the
     * caller stays the only owner of the value.
     */
    override var value: T
        get() = lire()
        set(v) = ecrire(v)

    override fun component1(): T = value

    /**
     * Destructuring the state, as in val (v, set) = state, hands back the caller's callback
     * itself.
     */
    override fun component2(): (T) -> Unit = ecrire
}

/**
 * Rail latéral de l'écran principal : marque « powtv » tapée lettre à lettre, horloge et onglets.
 * Étroit (icônes) tiroir fermé, large tiroir ouvert ou barre dépliée par réglage ; caché quand
 * l'onglet affiché masque sa barre ([guideAvailable] faux), sauf tiroir ouvert.
 */
@Composable
internal fun TvMainScreenDrawer(
    drawerValue: DrawerValue,
    guideAvailable: Boolean,
    sidebarExpandedWidth: Dp,
    iconBoxWidth: Dp,
    tabFocusRequesters: Map<TvTab, FocusRequester>,
    selectedTab: TvTab,
    onSelectTab: (TvTab) -> Unit,
    sidebarExpand: Boolean,
    showExpandedBrand: Boolean,
    brandTypewriter: String,
    brandVisibleChars: Int,
    guideTabEnabled: Boolean,
) {
    val ouvert = drawerValue == DrawerValue.Open
    // The rail is hidden when the current tab has no bar, unless the drawer is open. Returning
    // before any layout means the rail takes no width at all.
    if (!guideAvailable && !ouvert) return
    // Wide when the drawer is open or the expand setting is on. The narrow width is the icon box
    // plus 24 dp, the same figure TvMainScreenContent passes on.
    val large = ouvert || sidebarExpand
    val largeurEtroite = iconBoxWidth + 24.dp
    // Width changes animate over 220 ms instead of jumping.
    val largeur by animateDpAsState(
        targetValue = if (large) sidebarExpandedWidth else largeurEtroite,
        animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing),
        label = "sidebarWidth",
    )
    // The background is darker when the drawer is open, at alpha 0.92 against 0.55.
    Column(
        Modifier
            .width(largeur)
            .fillMaxHeight()
            .background(Color.Black.copy(alpha = if (ouvert) 0.92f else 0.55f))
            .padding(vertical = 16.dp),
    ) {
        // Marque : tapée lettre à lettre quand la barre est dépliée, initiale sinon.
        Text(
            text = if (showExpandedBrand) brandTypewriter.take(brandVisibleChars) else brandTypewriter.take(1),
            modifier = Modifier.padding(start = 24.dp).height(40.dp),
            color = Color(0xFFE50914),
            fontSize = 26.sp,
            fontWeight = FontWeight.Black,
        )
        // The clock follows the wide or narrow state, not showExpandedBrand.
        SidebarClock(isExpanded = large, iconBoxWidth = iconBoxWidth)
        // The Guide tab is listed only when guideTabEnabled is true; every other tab is always
        // listed.
        val onglets = TvTab.values().filter { it != TvTab.Guide || guideTabEnabled }
        // The selected tab as a state: reading it returns selectedTab, and writing it calls
        // onSelectTab.
        val ongletChoisi = EtatRelais({ selectedTab }, onSelectTab)
        // weight(1f) gives the tabs all the height left under the brand and the clock.
        BoxWithConstraints(Modifier.weight(1f)) {
            TvTabSidebarContent(onglets, large, largeurEtroite, tabFocusRequesters, ongletChoisi)(this)
        }
    }
}

/**
 * Contenu de l'onglet choisi, décalé de la largeur du rail : les valeurs et rappels de
 * TvMainScreen sont remis à TvMainScreenSidebarContent sous forme d'états. [pendingSync] est
 * l'adresse de chaîne demandée à l'onglet Live TV ; [sidebarLoaded] le jeton de focus du héros.
 */
@Composable
internal fun TvMainScreenContent(
    guideAvailable: Boolean,
    sidebarExpandedWidth: Dp,
    iconBoxWidth: Dp,
    sidebarExpand: Boolean,
    traktWatchedTmdbs: Set<Int>,
    onOpenMovie: (Int) -> Unit,
    onOpenSeries: (Int) -> Unit,
    pendingSync: String?,
    onPendingSyncChange: (String?) -> Unit,
    selectedTab: TvTab,
    onSelectTab: (TvTab) -> Unit,
    onPlayMovie: (String, Int) -> Unit,
    onPlaySeries: (String, Int, String, Int) -> Unit,
    homeVM: HomeViewModel,
    isAppReady: Boolean,
    onAppReadyChange: (Boolean) -> Unit,
    onPlayChannel: (String) -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
    tabFocusRequesters: Map<TvTab, FocusRequester>,
    focusManager: FocusManager,
    onLogout: () -> Unit,
    onNavigateToEditProfile: () -> Unit,
    onManageProfiles: () -> Unit,
    sidebarLoaded: Int,
    liveTvEnabled: Boolean,
    onLiveTvEnabledChange: (Boolean) -> Unit,
    guideEnabled: Boolean,
    onGuideEnabledChange: (Boolean) -> Unit,
    sportEnabled: Boolean,
    onSportEnabledChange: (Boolean) -> Unit,
) {
    // Each value and callback pair becomes an EtatRelais. sidebarExpand and traktWatchedTmdbs are
    // read-only values wrapped by rememberUpdatedState. sidebarLoaded gets an empty writer, so any
    // write to it is dropped. The narrow width, iconBoxWidth + 24 dp, matches the rail.
    TvMainScreenSidebarContent(
        guideAvailable, sidebarExpandedWidth, iconBoxWidth + 24.dp,
        rememberUpdatedState(sidebarExpand), rememberUpdatedState(traktWatchedTmdbs),
        onOpenMovie, onOpenSeries,
        EtatRelais({ pendingSync }, onPendingSyncChange), EtatRelais({ selectedTab }, onSelectTab),
        onPlayMovie, onPlaySeries, homeVM, EtatRelais({ isAppReady }, onAppReadyChange),
        onPlayChannel, scope, drawerState, tabFocusRequesters, focusManager,
        onLogout, onNavigateToEditProfile, onManageProfiles,
        EtatRelais({ sidebarLoaded }, {}),
        EtatRelais({ liveTvEnabled }, onLiveTvEnabledChange),
        EtatRelais({ guideEnabled }, onGuideEnabledChange),
        EtatRelais({ sportEnabled }, onSportEnabledChange),
    )()
}

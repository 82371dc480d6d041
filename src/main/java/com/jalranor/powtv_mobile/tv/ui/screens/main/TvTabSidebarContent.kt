/*
 * Lays out the sidebar tabs as a padded column whose item height and gap adapt to the available
 * height. Each item is wired to the shared selected-tab state and to its focus requester. The
 * class implements a composable function type, so an instance can be passed where
 * BoxWithConstraintsScope content is expected.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Vertical TV tab list content.
 */
internal class TvTabSidebarContent(private val tabsList: List<TvTab>, private val isSidebarWide: Boolean, private val collapsedSidebarWidth: Dp, private val tabFocusRequesters: Map<TvTab, FocusRequester>, private val selectedTab: MutableState<TvTab>) :
    @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(tabsColumnScope: BoxWithConstraintsScope) {
        // Clamped to at least 1 so an empty list does not divide by zero or give a negative gap
        // count below.
        val itemCount =
            maxOf(
                tabsList.size,
                1,
            )

        val desiredItemDp = 48.dp
        val desiredGapDp = 8.dp

        // If we can't show desired sizes, shrink spacing first; then shrink item height.
        val desiredContentHeight = desiredItemDp * itemCount + desiredGapDp * (itemCount - 1)
        val effectiveGapDp = if (tabsColumnScope.maxHeight < desiredContentHeight) 4.dp else desiredGapDp

        // Example with five tabs: the desired height is 48*5+8*4=272dp. At a maxHeight of 200dp
        // the gap becomes 4dp and each item (200-16)/5=36.8dp. At 120dp the raw 20.8dp is raised
        // to the 32dp floor, so the column is taller than the space available.
        val effectiveItemDp =
            if (tabsColumnScope.maxHeight < desiredContentHeight) {
                (
                    (tabsColumnScope.maxHeight - effectiveGapDp * (itemCount - 1)) / itemCount
                ).coerceIn(32.dp, desiredItemDp)
            } else {
                desiredItemDp
            }

        Column(
            modifier = Modifier.padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(effectiveGapDp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the first item is flagged focusUpDetached and only the last focusDownDetached;
            // a single tab gets both. iconBoxWidth takes the 24dp of horizontal padding off the
            // collapsed width. Reading selectedTab.value here recomposes the items when a click
            // changes it.
            tabsList.forEachIndexed { index, tab ->
                TvNavItem(
                    tab = tab,
                    isSelected = (selectedTab.value == tab),
                    isExpanded = isSidebarWide,
                    iconBoxWidth = collapsedSidebarWidth - 24.dp,
                    focusRequester = tabFocusRequesters[tab],
                    focusUpDetached = index == 0,
                    focusDownDetached = index == tabsList.lastIndex,
                    itemHeight = effectiveItemDp,
                    onClick = {
                        selectedTab.value = tab
                    },
                )
            }
        }
    }
}

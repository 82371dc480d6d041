/*
 * Draws one navigation tab's label as a single line of its localized title, bold when the tab is
 * selected and medium weight otherwise.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

/**
 * Its AnimatedVisibilityScope parameter lets it be passed as animated-visibility content; the
 * drawn text depends only on tab and isSelected.
 */
private class TvNavItemLabel(
    private val tab: TvTab,
    private val isSelected: Boolean,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // maxLines = 1 keeps a long title to one line instead of wrapping.
            Text(
                text = stringResource(id = tab.titleRes),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}

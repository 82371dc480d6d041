/*
 * Renders a filter button's label as text in the row scope it is invoked on, using the theme's
 * medium body style.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

private class TvFilterButtonContent(
    private val isSelected: Boolean,
    private val label: String,
    private val isFocused: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        // The text is bold while the filter is selected or the button holds focus, and medium
        // weight otherwise; reading isFocused.value here makes the text recompose when the focus
        // flag changes.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (isSelected || isFocused.value) FontWeight.Bold else FontWeight.Medium
        )
    }
}

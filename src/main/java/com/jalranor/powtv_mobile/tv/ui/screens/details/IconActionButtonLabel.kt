/*
 * Renders the single-line, semibold text label shown beside an action button's icon, using the
 * button's content description as its text.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.details

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// ── Action buttons ────────────────────────────────────────────────────────────

@Composable
internal fun AnimatedVisibilityScope.IconActionButtonLabel(contentDescription: String) {
    // As an AnimatedVisibilityScope extension, this can only be called inside an
    // AnimatedVisibility content block.
    Text(
        text = contentDescription,
        modifier = Modifier.padding(start = 10.dp, end = 4.dp),
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

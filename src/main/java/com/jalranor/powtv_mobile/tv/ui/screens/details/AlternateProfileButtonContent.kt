/*
 * Renders the body of a button that offers the same item under another profile. It shows a small
 * bold pill with the profile name, then the item's title on one line. The class holds the
 * alternate and is invoked as a composable function. It needs a RowScope in context at the call
 * site.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.details

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.ui.viewmodel.DetailsViewModel

/**
 * Body of the cross-profile button: the profile name as an accent-tinted pill
 * plus the alternative item's name, on a single row.
 */
internal class AlternateProfileButtonContent(
    private val alt: DetailsViewModel.CrossProfileAlternate,
) {
    /**
     * Callable only where a RowScope is available in context, such as a row-based button content
     * slot.
     */
    context(_: RowScope)
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The same 6 dp rounded shape is passed to both background and border so the fill and
            // outline line up. Padding comes last so it sits inside the tinted area.
            Text(
                text = alt.profileName,
                modifier = Modifier
                    .background(AccentRed.copy(alpha = 0.30f), RoundedCornerShape(6.dp))
                    .border(1.dp, AccentRed.copy(alpha = 0.45f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = TextPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            // weight(1f) gives the title all the width left after the pill and the 12 dp gap. That
            // makes the title the one to ellipsize when space runs short, while the pill keeps its
            // natural width.
            Text(
                text = alt.item.name,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

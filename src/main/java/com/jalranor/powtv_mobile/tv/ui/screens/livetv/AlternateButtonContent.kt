/*
 * Draws one row of the alternate-source list: a bold chip holding the source name on the left and
 * the item's name filling the remaining width, both vertically centred and spaced 12 dp apart.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import com.jalranor.powtv_mobile.ui.viewmodel.ChannelAlternate

@Composable
internal fun RowScope.AlternateButtonContent(alternate: ChannelAlternate) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The source label stays on one line and has its own padding inside the rounded
        // translucent background, so the chip sizes to its text rather than to the row.
        Text(
            text = alternate.sourceName,
            modifier = Modifier
                .background(Color(0x33FFFFFF), RoundedCornerShape(6.dp))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        // weight(1f) gives the name all width left after the chip and gap; a long name is cut with
        // an ellipsis instead of pushing the chip out.
        Text(
            text = alternate.item.name,
            modifier = Modifier.weight(1f),
            color = Color.White.copy(alpha = 0.85f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/*
 * Draws one variant row with a bold quality label that ChannelVariantGrouper derives from the
 * name, then the full name in white at 75% alpha, then an optional source badge. The name Text has
 * weight 1f, so it takes the width left between the label and the badge. When space runs short,
 * the name is the part cut with an ellipsis.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.util.ChannelVariantGrouper

@Composable
internal fun LiveQualityVariantContent(variant: PlaylistItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = ChannelVariantGrouper.qualityLabel(variant.name),
            fontWeight = FontWeight.Bold
        )
        Text(
            text = variant.name,
            modifier = Modifier.weight(1f),
            color = Color.White.copy(alpha = 0.75f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The badge appears only when sourceTag is non-null and not blank, so a tag made only of
        // spaces shows no empty pill.
        variant.sourceTag?.takeIf { it.isNotBlank() }?.let { src ->
            Text(
                text = src,
                style = MaterialTheme.typography.labelSmall,
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .background(Color(0x33FFFFFF), RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp)
            )
        }
    }
}

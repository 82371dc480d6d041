/*
 * Reads the connection state from AvertissementConnexions.etat and draws a red strip that shows
 * the active and maximum counts. The strip recomposes on every new value. A null value leaves it
 * out of the layout entirely.
 */
package com.jalranor.powtv_mobile.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.width
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.util.AvertissementConnexions

/** Bandeau affiché tant que le compte Xtream a atteint son nombre maximal de connexions. */
@Composable
fun BandeauConnexionsSatureesTv(modifier: Modifier = Modifier) {
    // A null state makes the composable return before emitting anything. Otherwise the value is
    // destructured into its first two components, so 2 active and 2 maximum render as "(2/2)".
    val (actives, maximum) = AvertissementConnexions.etat.collectAsState().value ?: return
    // The 20 dp top padding comes before the background, so that gap stays transparent. The width
    // is capped at 760 dp, and the fill is the brand red at 92 % opacity.
    Row(
        modifier
            .padding(top = 20.dp)
            .widthIn(max = 760.dp)
            .background(RougeMarqueTv.copy(alpha = 0.92f), RoundedCornerShape(12.dp))
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text beside it already carries the
        // message.
        Icon(Icons.Rounded.Warning, contentDescription = null, modifier = Modifier.size(22.dp), tint = Color.White)
        Spacer(Modifier.width(12.dp))
        // The localized label comes first, then the counts in parentheses.
        Text(
            "${stringResource(R.string.playlist_connexions_saturees)} ($actives/$maximum)",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

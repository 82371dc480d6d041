/*
 * Draws the brand's pill-shaped TV button. The style only chooses the resting fill and whether the
 * resting outline shows. Every other color, border and scale setting is shared, so on focus both
 * styles become the same white pill with black content, a 2 dp white border and a 5% enlargement.
 * An optional icon comes before the label at a fixed size.
 */
package com.jalranor.powtv_mobile.tv.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

/** Bouton pilule de la marque : plein rouge (Principal) ou verre (Secondaire), blanc au focus. */
@Composable
fun PowBoutonTv(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: StyleBoutonTv = StyleBoutonTv.Principal,
    icon: ImageVector? = null,
) {
    // RoundedCornerShape(50) is a percentage, so the corner radius is half the height and the ends
    // stay fully round at any width. The same shape goes to the fill and to both borders so the
    // outline follows it.
    val forme = RoundedCornerShape(50)
    val fond = when (style) {
        StyleBoutonTv.Principal -> RougeMarqueTv
        StyleBoutonTv.Secondaire -> Color.White.copy(alpha = 0.08f)
    }
    // Both styles keep a 1 dp resting stroke, but Principal gets zero alpha. Only Secondaire shows
    // an outline, and the border width is the same in both styles.
    Button(
        onClick = onClick,
        modifier = modifier,
        scale = ButtonDefaults.scale(focusedScale = 1.05f),
        shape = ButtonDefaults.shape(forme),
        colors = ButtonDefaults.colors(
            containerColor = fond,
            contentColor = Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
        border = ButtonDefaults.border(
            border = Border(BorderStroke(1.dp, Color.White.copy(alpha = if (style == StyleBoutonTv.Secondaire) 0.16f else 0f)), forme),
            focusedBorder = Border(BorderStroke(2.dp, Color.White), forme),
        ),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
    ) {
        // Without an icon no spacer is added either, so the label starts right at the 20 dp
        // padding.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(label, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/*
 * Draws the details title in black-weight type with a dark drop shadow, using smaller sizes when
 * replie is true.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.details

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
internal fun TitleText(replie: Boolean, displayTitle: String) {
    // When replie is true, font size drops from 40 to 30 sp and line height from 46 to 34 sp; text
    // beyond two lines is cut with an ellipsis.
    Text(
        text = displayTitle,
        color = TextPrimary,
        fontSize = if (replie) 30.sp else 40.sp,
        fontWeight = FontWeight.Black,
        lineHeight = if (replie) 34.sp else 46.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        style = TextStyle(
            shadow = Shadow(
                color = Color.Black.copy(alpha = 0.8f),
                offset = Offset(0f, 4f),
                blurRadius = 12f,
            )
        ),
    )
}

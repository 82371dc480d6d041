/*
 * Draws one category entry as a TV Button with a one-line title and an optional subtitle. Its
 * colours and sizes depend on selection, focus and a compact flag.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.movies

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text

/** Entrée de la liste des catégories : rouge quand elle est choisie, blanche au focus. */
@Composable
fun TvCategoryCard(
    title: String,
    subtitle: String?,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // Selected entries get a red fill and others a transparent one. Focus overrides both with a
    // white fill and black text. Compact mode trims the vertical padding from 14 dp to 8 dp.
    Button(
        onClick = onClick,
        modifier = modifier,
        scale = ButtonDefaults.scale(focusedScale = 1.03f),
        shape = ButtonDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ButtonDefaults.colors(
            containerColor = if (isSelected) Color(0xFFE50914) else Color.Transparent,
            contentColor = Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = if (compact) 8.dp else 14.dp),
    ) {
        // weight(1f) lets the text take the button's free width, so long titles end in an ellipsis
        // on one line.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                fontSize = if (compact) 14.sp else 16.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle line is added only when it is not null; an empty string still adds a
            // line.
            if (subtitle != null) Text(subtitle, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/*
 * Shared building blocks for the TV search screen: a dark palette used across the search package,
 * a bold row title, a titled horizontal lazy row that takes its items from the caller's
 * LazyListScope block, and a rounded pill button showing an icon and a label.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

/**
 * The colours are ARGB values, so the leading FF makes each one fully opaque.
 */
internal val AccentRed = Color(0xFFE50914)
internal val BgBase = Color(0xFF0B0B0F)
internal val BgCard = Color(0xFF1C1C24)
internal val TextPri = Color.White
internal val TextSec = Color(0xFFB3B3B3)

/** Titre d'une rangée de la recherche. */
@Composable
fun TitreRangee(text: String) {
    Text(text, color = TextPri, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 12.dp, top = 16.dp, bottom = 4.dp))
}

/** Rangée titrée défilant horizontalement. */
@Composable
fun RangeeTv(titre: String, content: LazyListScope.() -> Unit) {
    Column {
        TitreRangee(titre)
        // Items sit 16dp apart with 12dp padding on each side, so the first card lines up with the
        // title's 12dp start padding above it.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            content = content,
        )
    }
}

/** Pilule d'une recherche récente (ou de l'effacement), avec son icône. */
@Composable
fun PiluleTv(label: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    // RoundedCornerShape(50) is a percentage, which gives the pill fully round ends at any height;
    // on focus the colours swap to a white pill with dark content.
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = ButtonDefaults.shape(RoundedCornerShape(50)),
        colors = ButtonDefaults.colors(
            containerColor = BgCard,
            contentColor = TextPri,
            focusedContainerColor = TextPri,
            focusedContentColor = BgBase,
        ),
    ) {
        // The icon has no content description because the label text beside it already names the
        // action.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(label, fontSize = 14.sp)
    }
}

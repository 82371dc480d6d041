/*
 * Draws one home-screen card for a programme airing now: the channel logo at the top left, then
 * the programme title, the channel name with start and end times, and a progress bar when the
 * programme has a positive duration. The caller supplies the current instant as stamp, so progress
 * only moves when the card is recomposed with a new value. Start, end and stamp are all read as
 * epoch milliseconds, since the times go through Date(Long). The card's size comes from cardWidth
 * in dp at a 16:9 ratio, and it shows focus with a larger scale, a red border and a red glow.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.jalranor.powtv_mobile.data.direct.DirectMaintenant
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Carte « En direct maintenant » : logo et nom de la chaîne, programme en cours, horaires et
 * avancement à l'instant [stamp]. Pendant de la carte sport de l'accueil.
 */
@Composable
internal fun TvCarteDirectAccueil(
    item: DirectMaintenant,
    stamp: Long,
    cardWidth: Float,
    onClick: () -> Unit,
) {
    // One shape is shared by the card, its unfocused border and its focused border, so the outline
    // always follows the same 12 dp corners.
    val forme = RoundedCornerShape(12.dp)
    // Gives 24-hour times such as 20:05, formatted in the default time zone.
    val heure = SimpleDateFormat("HH:mm", Locale.getDefault())
    // Part écoulée du programme, bornée à 0..1 ; sans durée connue, pas de barre.
    val avancement = (item.fin - item.debut).takeIf { it > 0 }?.let { ((stamp - item.debut).toFloat() / it).coerceIn(0f, 1f) }
    // Height follows from the width: a cardWidth of 320 gives a card 180 dp tall.
    Card(
        onClick = onClick,
        modifier = Modifier.width(cardWidth.dp).aspectRatio(16f / 9f),
        shape = CardDefaults.shape(shape = forme),
        colors = CardDefaults.colors(containerColor = Color(0xFF15151A)),
        scale = CardDefaults.scale(focusedScale = 1.07f),
        border = CardDefaults.border(
            border = Border(border = BorderStroke(1.dp, Color.White.copy(alpha = 0.14f)), shape = forme),
            focusedBorder = Border(border = BorderStroke(2.5.dp, AccentRed), shape = forme),
        ),
        glow = CardDefaults.glow(focusedGlow = Glow(AccentRed.copy(alpha = 0.5f), elevation = 18.dp)),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Brush.linearGradient(listOf(AccentRed.copy(alpha = 0.18f), Color.White.copy(alpha = 0.02f))))
                .padding(12.dp),
        ) {
            // The fixed 64×36 dp slot keeps the text below in the same place whether or not the
            // channel has a logo; a null or blank logo URL leaves the slot empty.
            Box(Modifier.size(width = 64.dp, height = 36.dp), contentAlignment = Alignment.CenterStart) {
                item.chaine.logoUrl?.takeIf { it.isNotBlank() }?.let {
                    AsyncImage(model = it, contentDescription = item.chaine.name, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
                }
            }
            // Takes all the free height, which pushes the title, times and bar to the bottom of
            // the card.
            Spacer(Modifier.weight(1f))
            Text(item.titre, color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Shows, for example, "Channel · 20:00 – 21:30" on one line, with an ellipsis if it is
            // too long.
            Text(
                "${item.chaine.name} · ${heure.format(Date(item.debut))} – ${heure.format(Date(item.fin))}",
                color = TextSecondary,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Example: debut 1000, fin 5000 and stamp 3000 give 0.5, a half-filled bar. A stamp
            // before debut gives 0 and one after fin gives 1. A fin equal to or before debut gives
            // null, and the bar is left out.
            if (avancement != null) {
                Spacer(Modifier.height(6.dp))
                Box(Modifier.fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.25f), RoundedCornerShape(2.dp))) {
                    // The red fill takes the avancement fraction of the grey 3 dp track's width.
                    Box(Modifier.fillMaxWidth(avancement).height(3.dp).background(AccentRed, RoundedCornerShape(2.dp)))
                }
            }
        }
    }
}

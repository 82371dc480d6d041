/*
 * Draws the search result visuals: portrait posters, channel tiles with a caption, a wide
 * best-result card and a pulsing placeholder. Each poster-style visual goes through one focusable
 * card that grows and gains a white border on focus. Inside it, one image routine either loads the
 * item's logo URL or shows a fallback poster built from the item's name. Callers supply the click
 * action, and the card fires it when selected.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import coil.compose.SubcomposeAsyncImage
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.components.AfficheRepli
import androidx.compose.ui.res.stringResource

/** Largeur d'une affiche de la recherche. */
val PosterWidth: Dp = 140.dp

/** Affiche d'un résultat (film, série ou chaîne), au format portrait. */
@Composable
fun TvSearchResultCard(item: PlaylistItem, modifier: Modifier = Modifier, onClick: () -> Unit) =
    ImageRecherche(item, Modifier.width(PosterWidth).aspectRatio(2f / 3f).then(modifier), ContentScale.Crop, onClick)

/** Affiche de la page d'accueil de la recherche, à la taille donnée. */
@Composable
fun IllustrationPoster(jeu: PlaylistItem, modifier: Modifier, largeur: Dp, hauteur: Dp, onClick: () -> Unit) =
    ImageRecherche(jeu, modifier.size(largeur, hauteur), ContentScale.Crop, onClick)

/** Tuile d'une chaîne : son logo en entier sur fond sombre, son nom dessous. */
@Composable
fun TuileChaineTv(item: PlaylistItem, onClick: () -> Unit) {
    // The tile width is fixed at 180dp for both the column and the image, so a long name is cut
    // with an ellipsis instead of widening the tile.
    Column(Modifier.width(180.dp)) {
        // Fit rather than Crop keeps the whole logo visible inside the 16:9 box, which is 180dp
        // wide by about 101dp high.
        ImageRecherche(item, Modifier.width(180.dp).aspectRatio(16f / 9f), ContentScale.Fit, onClick)
        Text(item.name, color = TextSec, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
    }
}

/** Meilleur résultat : grande carte avec l'affiche, le titre, le type et le résumé. */
@Composable
fun MeilleurResultatTv(item: PlaylistItem, modifier: Modifier, onClick: () -> Unit) {
    // The focused and unfocused container colours are both BgCard, so focus shows only through the
    // 1.03 scale and the white border.
    Card(
        onClick = onClick,
        modifier = modifier.width(560.dp).height(200.dp),
        shape = CardDefaults.shape(RoundedCornerShape(12.dp)),
        colors = CardDefaults.colors(containerColor = BgCard, focusedContainerColor = BgCard),
        scale = CardDefaults.scale(focusedScale = 1.03f),
        border = CardDefaults.border(focusedBorder = Border(BorderStroke(2.dp, TextPri), RoundedCornerShape(12.dp))),
    ) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // 133dp against the card's 200dp height is close to a 2:3 poster ratio, so the cropped
            // image loses little.
            Box(Modifier.width(133.dp).fillMaxSize()) { Image(item, ContentScale.Crop) }
            Column(Modifier.padding(vertical = 16.dp).padding(end = 16.dp)) {
                Text(item.name, color = TextPri, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The type line is the stream type's label followed by each non-null extra, each
                // prefixed with a separator. For example, releaseDate 2019-05-02 and groupTitle
                // Action give the label then " · 2019 · Action". A null date or group is dropped,
                // so no empty separator appears.
                Text(
                    stringResource(
                        when (item.streamType) {
                            // This when has no else branch, so every StreamType value needs its
                            // own label here.
                            StreamType.LIVE -> R.string.search_channels
                            StreamType.MOVIE -> R.string.search_movies
                            StreamType.SERIES -> R.string.search_series
                        }
                    ) + listOfNotNull(item.releaseDate?.take(4), item.groupTitle).joinToString("") { " · $it" },
                    color = AccentRed, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(vertical = 6.dp),
                )
                // Without a plot, the summary line is left out entirely rather than drawn as empty
                // text.
                item.plot?.let { Text(it, color = TextSec, fontSize = 13.sp, maxLines = 4, overflow = TextOverflow.Ellipsis) }
            }
        }
    }
}

/** Fond clignotant d'une image en cours de chargement. */
@Composable
fun ShimmerBox(modifier: Modifier) {
    // Alpha runs from 0.05 to 0.15 over 800ms and back, without end, so the white overlay pulses
    // faintly over the dark card.
    val alpha by rememberInfiniteTransition(label = "shimmer")
        .animateFloat(0.05f, 0.15f, infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "shimmer")
    Box(modifier.background(Color.White.copy(alpha = alpha)))
}

/**
 * This is the shared focusable card behind each poster. Its size comes entirely from the caller's
 * modifier, focus enlarges it by 8% and outlines it in white, and the image is centred inside.
 */
@Composable
private fun ImageRecherche(item: PlaylistItem, modifier: Modifier, contentScale: ContentScale, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = modifier,
        shape = CardDefaults.shape(RoundedCornerShape(10.dp)),
        colors = CardDefaults.colors(containerColor = BgCard),
        scale = CardDefaults.scale(focusedScale = 1.08f),
        border = CardDefaults.border(focusedBorder = Border(BorderStroke(2.dp, TextPri), RoundedCornerShape(10.dp))),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Image(item, contentScale) }
    }
}

// Image de l'élément, ou l'affiche de repli sans image ou quand elle ne se charge pas.
@Composable
private fun Image(item: PlaylistItem, contentScale: ContentScale) {
    // The state is keyed on logoUrl, so the flag resets when the card shows another item. It
    // starts true for a null or blank URL, so no request is made and the fallback appears at once.
    val loadFailed = remember(item.logoUrl) { mutableStateOf(item.logoUrl.isNullOrBlank()) }
    if (loadFailed.value) {
        // Live channels get the compact fallback, which suits their wider, shorter tiles.
        AfficheRepli(nom = item.name, compact = item.streamType == StreamType.LIVE)
    } else {
        // The error content receives the loadFailed state. The async image is composed only while
        // that state is false.
        val erreur = TvSearchResultCardErrorContent(loadFailed)
        SubcomposeAsyncImage(
            model = item.logoUrl,
            contentDescription = item.name,
            modifier = Modifier.fillMaxSize(),
            contentScale = contentScale,
            loading = ComposableSingletonsTvSearchScreen.loadingShimmer,
            error = { with(erreur) { invoke(it) } },
        )
    }
}

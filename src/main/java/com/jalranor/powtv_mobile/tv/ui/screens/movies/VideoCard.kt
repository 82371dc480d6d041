package com.jalranor.powtv_mobile.tv.ui.screens.movies

import androidx.compose.runtime.Composable
import com.jalranor.powtv_mobile.tv.ui.components.TvPosterCard
import java.util.Locale

/** Affiche d'un film de la grille, avec sa note en pastille et la barre d'avancement s'il est entamé. */
@Composable
fun VideoCard(
    title: String,
    imageUrl: String?,
    rating: Double?,
    progress: Float,
    onClick: () -> Unit,
) {
    TvPosterCard(
        title = title,
        imageUrl = imageUrl,
        progress = progress.takeIf { it > 0f },
        badge = rating?.takeIf { it > 0.0 }?.let { String.format(Locale.ROOT, "★ %.1f", it) },
        onClick = onClick,
    )
}

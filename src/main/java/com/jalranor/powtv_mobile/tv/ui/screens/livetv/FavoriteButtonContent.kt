/*
 * Shows the favorite button's icon from a passed-in Boolean state, switching between a filled and
 * an outlined heart with a scale animation whenever that state flips. This class only reads the
 * state, so the icon changes when other code writes it.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Favorite button content
class FavoriteButtonContent(
    private val localIsFavorite: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    fun invoke(row: RowScope) {
        // Reading the value here subscribes this composable to the state, so a flip recomposes it
        // with a new target.
        val isFavorite = localIsFavorite.value
        // On a change the new icon springs in (damping 0.5, so it overshoots) while the old one
        // shrinks out over 150 ms, both together.
        AnimatedContent(
            targetState = isFavorite,
            transitionSpec = {
                scaleIn(animationSpec = spring(dampingRatio = 0.5f, stiffness = 200f)) togetherWith
                        scaleOut(animationSpec = tween(durationMillis = 150))
            },
            label = "favorite_animation",
            content = { isFav ->
                if (isFav) {
                    // True shows the filled heart, described as a removal action.
                    Icon(
                        Icons.Default.Favorite,
                        contentDescription = "Remove from Favorites",
                        modifier = Modifier.size(30.dp),
                        tint = Color.White
                    )
                } else {
                    // False shows the outlined heart, described as an add action.
                    Icon(
                        Icons.Default.FavoriteBorder,
                        contentDescription = "Add to Favorites",
                        modifier = Modifier.size(30.dp),
                        tint = Color.White
                    )
                }
            }
        )
    }
}

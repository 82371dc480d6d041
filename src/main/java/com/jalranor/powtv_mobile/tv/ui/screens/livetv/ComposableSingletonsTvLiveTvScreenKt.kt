/*
 * Holds reusable composable lambdas for the live TV screen's buttons and toggle icons, each
 * created once as an object property so every use shares the same instance. The button contents
 * pair an icon that has no content description with an 8.dp spacer and a localized label. The two
 * icon lambdas take a Boolean target state from AnimatedContent and choose between two icons.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Movie
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.tv.R

// Shared button contents and animated icons used by the live TV screen.
object ComposableSingletonsTvLiveTvScreenKt {

    /**
     * Its RowScope receiver lets it fill a Row-based slot such as a button's content.
     */
    internal val fullGuideButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.DateRange, null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.full_guide))
    }

    internal val closeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Close, null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.close))
    }

    /**
     * Unlike the other button contents, this shows only a text label, with no icon or spacer.
     */
    internal val guideButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.guide))
    }

    /**
     * The icon is fixed at 18.dp, while the full guide and close icons keep their default size.
     */
    internal val replayButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Movie, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.replay))
    }

    /**
     * The Boolean is AnimatedContent's target state: true shows Check and false shows Add.
     */
    internal val watchlistIcon: @Composable AnimatedContentScope.(Boolean) -> Unit = { isOnWatchlist ->
        Icon(if (isOnWatchlist) Icons.Default.Check else Icons.Default.Add, null, Modifier.size(18.dp))
    }

    /**
     * True shows the filled Favorite icon and false shows the outlined FavoriteBorder icon.
     */
    internal val favoriteIcon: @Composable AnimatedContentScope.(Boolean) -> Unit = { isFavorite ->
        Icon(if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder, null, Modifier.size(18.dp))
    }
}

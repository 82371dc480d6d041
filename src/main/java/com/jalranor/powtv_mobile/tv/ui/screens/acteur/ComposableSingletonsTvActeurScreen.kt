/*
 * Defines top-level composable lambdas that each emit one localized Text label. Callers can pass
 * them as slot content: the RowScope lambdas fit row-based slots, and the LazyItemScope lambdas
 * are placed as items of a lazy list.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.acteur

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.core.R

/**
 * Shows only the actor_retry string, with the default Text styling.
 */
internal val lambda1: @Composable (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.actor_retry))
}
/**
 * Shares its 24 dp by 28 dp padding, TexteSecondaire colour and 16 sp size with lambda3, so the
 * two list messages have the same look and take the same space.
 */
internal val lambda2: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(
            text = stringResource(R.string.actor_searching),
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 28.dp),
            color = TexteSecondaire,
            fontSize = 16.sp
    )
}
internal val lambda3: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(
            text = stringResource(R.string.actor_none),
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 28.dp),
            color = TexteSecondaire,
            fontSize = 16.sp
    )
}
/**
 * Differs from lambda5 only in its string, with both bold at 14 sp, so swapping one for the other
 * keeps the label's size steady.
 */
internal val lambda4: @Composable (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.actor_read_less), fontSize = 14.sp, fontWeight = FontWeight.Bold)
}
internal val lambda5: @Composable (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.actor_read_more), fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

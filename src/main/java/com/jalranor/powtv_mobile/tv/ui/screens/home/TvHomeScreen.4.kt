package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Trailing space under each row. */
private val RowTrailingSpace = 20.dp

/** Dark shimmer gradient colours. */
private val ShimmerColors =
    listOf(
        Color(0xFF16161D),
        Color(0xFF26262F),
        Color(0xFF16161D),
    )

/** Phase 0→1, restarting each cycle. */
@Composable
private fun rememberShimmerPhase(): State<Float> {
    val transition = rememberInfiniteTransition(label = "skeleton")
    // Restart jumps back to 0, so each pass begins again at the top-left instead of reversing.
    return transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec =
            infiniteRepeatable(
                animation = tween(durationMillis = 1150, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
        label = "skeletonPhase",
    )
}

/**
 * Clipping before drawBehind keeps the band inside the rounded shape.
 */
private fun Modifier.shimmer(
    phase: State<Float>,
    shape: Shape,
): Modifier =
    this
        .clip(shape)
        .drawBehind {
            // A diagonal band sweeping top-left → bottom-right across the tile.
            val extent = size.width + size.height
            // Sweep runs from -150 to extent + 150 px, so the band starts before the top-left
            // corner and finishes past the bottom-right. For a 200×100 px tile, extent is 300 and
            // sweep goes from -150 to 450.
            val sweep = phase.value * (extent + 300f) - 150f
            // The band is a fixed width in pixels, not dp, whatever the tile size.
            val bandWidth = 180f
            // The gradient clamps outside its start and end, so the tile beyond the band takes the
            // end colours; this is why the first and last shimmer colours match.
            drawRect(
                brush =
                    Brush.linearGradient(
                        colors = ShimmerColors,
                        start = Offset(sweep - bandWidth, sweep - bandWidth),
                        end = Offset(sweep, sweep),
                    ),
            )
        }

/** Skeleton row: a dim title bar + [count] shimmering tiles of [itemWidth] at [aspectRatio]. */
@Composable
private fun TvRowSkeleton(
    itemWidth: Dp,
    aspectRatio: Float,
    count: Int,
    spacing: Dp,
    cornerRadius: Dp = 10.dp,
    phase: State<Float> = rememberShimmerPhase(),
) {
    Column {
        Box(
            modifier =
                Modifier
                    .padding(start = 56.dp, bottom = 6.dp)
                    .size(width = 150.dp, height = 18.dp)
                    .shimmer(phase, RoundedCornerShape(4.dp)),
        )
        // The start padding matches the title bar, so the tiles line up under it.
        Row(
            modifier = Modifier.padding(start = 56.dp).padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top,
        ) {
            // A count of zero or less draws only the title bar.
            repeat(count) {
                Box(
                    modifier =
                        Modifier
                            .width(itemWidth)
                            .aspectRatio(aspectRatio)
                            .shimmer(phase, RoundedCornerShape(cornerRadius)),
                )
            }
        }
        Spacer(Modifier.height(RowTrailingSpace))
    }
}

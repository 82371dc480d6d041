package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.dp

/** Lambdas composables de TvHomeScreen.kt. */
internal object `ComposableSingletons$TvHomeScreenKt` {
    /**
     * The unchecked cast turns the runtime's generic composable lambda into the LazyItemScope
     * receiver type; each lambda keeps its own distinct key.
     */
    @Suppress("UNCHECKED_CAST")
    internal val lambda_1: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(-345653945, false, @Composable fun LazyItemScope.() {
            TvRowSkeleton(PortraitCardWidth, 2f / 3f, 10, 4.dp)
        }) as @Composable LazyItemScope.() -> Unit

    @Suppress("UNCHECKED_CAST")
    internal val lambda_2: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(-1696079723, false, @Composable fun LazyItemScope.() {
            // Same skeleton as lambda_1, but with 8 instead of 10 and 14.dp instead of 4.dp.
            TvRowSkeleton(PortraitCardWidth, 2f / 3f, 8, 14.dp)
        }) as @Composable LazyItemScope.() -> Unit
}

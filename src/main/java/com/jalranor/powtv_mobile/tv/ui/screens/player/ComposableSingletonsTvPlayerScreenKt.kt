/*
 * Holds four fixed composable lambdas that each draw one TV Text in a RowScope: the
 * player_action_software label, two retry labels and a back label. As vals on an object, each is
 * one shared instance that is reused on every use.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.tv.R

object ComposableSingletonsTvPlayerScreenKt {
    internal val lambda1: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.player_action_software))
    }

    internal val lambda2: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.retry))
    }

    internal val lambda3: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.retry))
    }

    internal val lambda4: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.back))
    }
}

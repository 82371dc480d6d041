/*
 * Holds two composable lambdas for button rows, each showing one localized string as TV Material
 * Text.
 */
package com.jalranor.powtv_mobile.tv.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.tv.R

/** Button contents shared by the update dialog. */
object ComposableSingletonsTvUpdateDialogKt {
    /**
     * Because the string is read inside the lambda, it is looked up at composition time, so it
     * follows the current resources.
     */
    internal val laterButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.later),
        )
    }

    internal val updateButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.update),
        )
    }
}

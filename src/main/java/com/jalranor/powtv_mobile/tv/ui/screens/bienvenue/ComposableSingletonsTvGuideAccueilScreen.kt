/*
 * Holds a reusable row-scoped composable lambda that shows the guide_passer string resource as 16
 * sp text.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.bienvenue

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.core.R

internal val `tvGuideAccueilLambda1`: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.guide_passer),
      fontSize = 16.sp,
    )
}

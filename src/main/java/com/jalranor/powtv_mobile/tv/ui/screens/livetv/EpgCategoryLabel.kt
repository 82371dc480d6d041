/*
 * Shows a category name after translateCategoryTv on one line, cut with an ellipsis when it is too
 * long.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.tv.ui.screens.movies.translateCategoryTv

@Composable
internal fun EpgCategoryLabel(cat: String) {
    Text(
        translateCategoryTv(cat),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/*
 * Shows a settings row that, when clicked, empties the shared Coil in-memory image cache and then
 * asks the settings view model to clear its cache. The title and subtitle come from string
 * resources.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import coil.Coil
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.SettingsViewModel

/** Clear cache action item. */
@Composable
internal fun LazyItemScope.ClearCacheItemContent(context: Context, viewModel: SettingsViewModel) {
    val title = stringResource(R.string.clear_cache)
    // This same resource is resolved again below for description, so the subtitle and the
    // description always carry the same full text.
    val subtitle = stringResource(R.string.clear_cache_full_desc)
    // The click lambda is remembered with the context, the item scope receiver and the view model
    // as keys, so a new lambda is built only when one of them changes.
    SettingsActionItem(
        title = title,
        subtitle = subtitle,
        icon = Icons.Default.Delete,
        maxLines = 2,
        description = stringResource(R.string.clear_cache_full_desc),
        onClick = remember(context, this, viewModel) {
            {
                // Image memory cache failures are ignored; the view model cache is cleared regardless
                runCatching { Coil.imageLoader(context).memoryCache?.clear() }
                viewModel.clearCache()
            }
        },
    )
}

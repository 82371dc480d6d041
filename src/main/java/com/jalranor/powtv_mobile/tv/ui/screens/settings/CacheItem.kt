/*
 * Renders the cache-size row of the settings list as an information item. Its subtitle shows the
 * cache size formatted by formatBytes, or a computing placeholder while the cache info is null.
 * Clicking the row asks the view model to recompute the cache info.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storage
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.CacheInfo
import com.jalranor.powtv_mobile.ui.viewmodel.SettingsViewModel

internal class CacheItem(
    private val viewModel: SettingsViewModel,
    private val cacheInfo: State<CacheInfo?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading the State during composition subscribes the row to it, so the row redraws when
        // new cache info is published.
        val info = cacheInfo.value
        SettingsActionItem(
            title = stringResource(R.string.cache_size),
            subtitle = stringResource(
                R.string.cache_size_desc,
                info?.let { formatBytes(it.cacheBytes) } ?: stringResource(R.string.cache_computing),
            ),
            icon = Icons.Default.Storage,
            onClick = viewModel::refreshCacheInfo,
            type = TypeReglage.INFO,
        )
    }
}

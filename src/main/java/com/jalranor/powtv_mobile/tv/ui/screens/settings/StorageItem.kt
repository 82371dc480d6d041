/*
 * Renders a read-only settings row showing free and total storage, both formatted with
 * formatBytes, from the same kind of CacheInfo state that the cache row uses. It shows the
 * computing placeholder while that state is null.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SdStorage
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.CacheInfo

internal class StorageItem(private val cacheInfo: State<CacheInfo?>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val info = cacheInfo.value
        // The click handler is empty, so this INFO row only displays values. It changes only when
        // the CacheInfo state it was given changes.
        SettingsActionItem(
            title = stringResource(R.string.storage_free),
            subtitle = info?.let {
                stringResource(
                    R.string.storage_free_desc,
                    formatBytes(it.freeBytes),
                    formatBytes(it.totalBytes),
                )
            } ?: stringResource(R.string.cache_computing),
            icon = Icons.Default.SdStorage,
            onClick = {},
            type = TypeReglage.INFO,
        )
    }
}

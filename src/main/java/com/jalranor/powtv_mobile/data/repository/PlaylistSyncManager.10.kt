package com.jalranor.powtv_mobile.data.repository

import com.jalranor.powtv_mobile.util.CauseEchecPlaylist
import javax.inject.Singleton

@Singleton
class PlaylistSyncManager {
    /**
     * echec defaults to null, so a result built without a cause records no failure.
     */
    private data class M3uSourceResult(
        val downloaded: Boolean,
        val etag: String?,
        val echec: CauseEchecPlaylist? = null
    )

    private data class PanelXtream(
        val baseUrl: String,
        val username: String,
        val password: String
    )
}

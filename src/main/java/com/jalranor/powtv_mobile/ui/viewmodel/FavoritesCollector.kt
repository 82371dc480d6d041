/*
 * Publishes each emitted playlist list to HomeViewModel's _favorites, keeping only movies and
 * series sorted by name.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import kotlinx.coroutines.flow.FlowCollector

internal class FavoritesCollector(private val model: HomeViewModel) : FlowCollector<List<PlaylistItem>> {
    override suspend fun emit(value: List<PlaylistItem>) {
        // Every emission replaces the whole favorites list.
        model._favorites.value =
            value
                .filter { it.streamType == StreamType.MOVIE || it.streamType == StreamType.SERIES }
                .sortedBy { it.name }
    }
}

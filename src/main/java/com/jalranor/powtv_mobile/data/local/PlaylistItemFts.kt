package com.jalranor.powtv_mobile.data.local

import androidx.room.Entity
import androidx.room.Fts4
import com.jalranor.powtv_mobile.data.model.PlaylistItem

// Index plein texte `playlist_items_fts` sur le contenu de playlist_items (reconstruit après import).
@Fts4(contentEntity = PlaylistItem::class)
@Entity(tableName = "playlist_items_fts")
data class PlaylistItemFts(
    val name: String
)

package com.jalranor.powtv_mobile.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Entrée du catalogue (chaîne, film ou série) d'un profil de playlist.
 * [id] est l'identifiant du fournisseur (stream_id / series_id), [localId] celui de la base.
 * [isFavorite], [isPersonalList] et [tmdbId] sont l'état utilisateur conservé par les synchros.
 */
@Entity(
    tableName = "playlist_items",
    indices = [
        Index(value = ["profileId", "streamType", "groupTitle"]),
        Index(value = ["profileId", "id"]),
    ]
)
data class PlaylistItem(
    @PrimaryKey(autoGenerate = true) val localId: Int = 0,
    val id: String? = null,
    val name: String,
    val streamUrl: String,
    val logoUrl: String? = null,
    val backdropUrl: String? = null,
    val tmdbLogoUrl: String? = null,
    val groupTitle: String? = null,
    val categoryId: String? = null,
    val streamType: StreamType = StreamType.LIVE,
    val profileId: String = "",
    val language: String? = null,
    val releaseDate: String? = null,
    val plot: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val genre: String? = null,
    val rating: Double? = null,
    val added: Long? = null,
    val duration: String? = null,
    // Rattrapage (catch-up) : 1 si la chaîne a une archive, sur tvArchiveDuration jours.
    val tvArchive: Int = 0,
    val tvArchiveDuration: Int? = null,
    val epgChannelId: String? = null,
    val drmLicenseType: String? = null,
    val drmLicenseKey: String? = null,
    val tmdbId: Int? = null,
    val isFavorite: Boolean = false,
    val isPersonalList: Boolean = false,
    val syncFingerprint: String? = null,
    // Nom de la source M3U d'origine (import multi-sources) ; null pour les entrées Xtream.
    val sourceTag: String? = null,
)

package com.jalranor.powtv_mobile.data.epg

import androidx.room.Entity
import androidx.room.PrimaryKey

// Date de la dernière mise à jour du guide d'un profil.
@Entity(tableName = "epg_meta")
data class EpgMetaEntity(
    @PrimaryKey val profileId: String,
    val updatedAt: Long
)

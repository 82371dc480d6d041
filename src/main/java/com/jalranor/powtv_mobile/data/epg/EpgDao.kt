package com.jalranor.powtv_mobile.data.epg

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery

@Dao
interface EpgDao {

    /**
     * REPLACE deletes a row with the same key and inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPrograms(rows: List<EpgProgramEntity>)

    /** Programmes qui recoupent la fenêtre donnée. */
    @Query(
        "SELECT * FROM epg_programme WHERE profileId = :profileId " +
            "AND channelId IN (:channelIds) AND start < :windowEnd AND stop > :windowStart " +
            "ORDER BY start ASC"
    )
    /**
     * Strict bounds: a programme that only touches the window at an edge is left out. With a
     * window of 100..200, 50..100 is dropped and 150..250 is kept.
     */
    suspend fun getForChannels(
        profileId: String,
        channelIds: List<String>,
        windowStart: Long,
        windowEnd: Long
    ): List<EpgProgramEntity>

    /** Purge les programmes terminés avant un seuil. */
    @Query("DELETE FROM epg_programme WHERE profileId = :profileId AND stop < :beforeTime")
    suspend fun deleteOld(profileId: String, beforeTime: Long): Int

    @Query("DELETE FROM epg_programme WHERE profileId = :profileId")
    suspend fun deleteProgramsByProfile(profileId: String)

    // Suppression par paquet d'au plus [limit] lignes ; renvoie le nombre de lignes supprimées.
    @Query(
        "DELETE FROM epg_programme WHERE rowid IN (SELECT rowid FROM epg_programme " +
            "WHERE profileId = :profileId LIMIT :limit)"
    )
    /**
     * Call repeatedly until it returns 0. In SQLite a negative LIMIT removes every row of the
     * profile in one pass, and 0 removes none.
     */
    suspend fun deleteProgramsByProfileChunk(profileId: String, limit: Int): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAliases(rows: List<EpgChannelAliasEntity>)

    @Query("DELETE FROM epg_channel_alias WHERE profileId = :profileId")
    suspend fun deleteAliasesByProfile(profileId: String)

    // Réattribue les alias d'un profil à un autre (p. ex. vers ou depuis la zone `staging(…)`).
    @Query("UPDATE epg_channel_alias SET profileId = :target WHERE profileId = :source")
    suspend fun moveAliases(source: String, target: String)

    // Réattribue les programmes d'un profil à un autre (p. ex. vers ou depuis la zone `staging(…)`).
    @Query("UPDATE epg_programme SET profileId = :target WHERE profileId = :source")
    suspend fun movePrograms(source: String, target: String)

    @Query("SELECT * FROM epg_channel_alias WHERE profileId = :profileId")
    suspend fun getAliases(profileId: String): List<EpgChannelAliasEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMeta(meta: EpgMetaEntity)

    @Query("SELECT updatedAt FROM epg_meta WHERE profileId = :profileId")
    suspend fun getUpdatedAt(profileId: String): Long?

    /** Recherche de programmes par une requête construite à l'exécution. */
    @RawQuery
    suspend fun rechercherProgrammes(requete: SupportSQLiteQuery): List<EpgProgrammeLeger>

    /** Compte des programmes stockés pour un profil. */
    @Query("SELECT COUNT(*) FROM epg_programme WHERE profileId = :profileId")
    suspend fun countByProfile(profileId: String): Int

    /** Nombre de chaînes distinctes ayant au moins un programme. */
    @Query("SELECT COUNT(DISTINCT channelId) FROM epg_programme WHERE profileId = :profileId")
    suspend fun countChannelsWithEpg(profileId: String): Int

    /**
     * Programmes d'un profil dont le début tombe dans ]earliest; at].
     * La borne basse [earliest] garde la requête sélective.
     */
    @Query(
        "SELECT channelId, title, subTitle, description, start, stop FROM epg_programme " +
            "WHERE profileId = :profileId AND start > :earliest AND start <= :at"
    )
    /**
     * With at = 1000 and earliest = 400, starts 401..1000 match. A programme that started at or
     * before 400 is missed even if it is still running.
     */
    suspend fun programmesA(profileId: String, at: Long, earliest: Long): List<EpgProgrammeLeger>

    /**
     * Fin du dernier programme d'un profil, toutes chaînes confondues
     * (max(stop) ; 0 si le guide est vide).
     */
    @Query("SELECT COALESCE(MAX(stop), 0) FROM epg_programme WHERE profileId = :profileId")
    suspend fun lastProgramEnd(profileId: String): Long

    companion object {
        // Préfixe du `profileId` de la zone temporaire de publication.
        const val STAGING_PREFIX = "\u0000staging:"
        /**
         * Staging ids are the real id behind this prefix. Moving rows to staging(id) and back lets
         * a guide be prepared beside the live one. The leading U+0000 keeps these ids apart from
         * any id that does not start with that character.
         */
        fun staging(profileId: String) = "$STAGING_PREFIX$profileId"
    }
}

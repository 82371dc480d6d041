package com.jalranor.powtv_mobile.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Update
import androidx.sqlite.db.SupportSQLiteQuery
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {

    //--- ÉCRITURE ---
    @Insert
    suspend fun insertAll(items: List<PlaylistItem>)

    @Update
    suspend fun updateItems(items: List<PlaylistItem>)

    @Query("DELETE FROM playlist_items WHERE localId IN (:ids)")
    suspend fun deleteByLocalIds(ids: List<Int>)

    @Query("DELETE FROM playlist_items WHERE profileId = :profileId")
    suspend fun deleteByProfile(profileId: String)

    @Query("UPDATE playlist_items SET isFavorite = :favori WHERE localId = :localId")
    suspend fun setFavorite(localId: Int, favori: Boolean)

    @Query("UPDATE playlist_items SET isPersonalList = :dansLaListe WHERE localId = :localId")
    suspend fun setPersonalList(localId: Int, dansLaListe: Boolean)

    // Lien vers la fiche TMDB trouvée par rapprochement de titres.
    @Query("UPDATE playlist_items SET tmdbId = :tmdbId WHERE localId = :localId")
    suspend fun setTmdbId(localId: Int, tmdbId: Int)

    // Métadonnées complétées depuis la fiche du fournisseur (get_vod_info / get_series_info).
    @Query(
        "UPDATE playlist_items SET backdropUrl = :backdropUrl, plot = :plot, `cast` = :cast, " +
            "director = :director, genre = :genre, releaseDate = :releaseDate WHERE localId = :localId"
    )
    suspend fun updateMetadata(
        localId: Int,
        backdropUrl: String?,
        plot: String?,
        cast: String?,
        director: String?,
        genre: String?,
        releaseDate: String?
    )

    //--- LECTURE ---
    @Query("SELECT * FROM playlist_items WHERE localId = :localId")
    suspend fun getItemByLocalId(localId: Int): PlaylistItem?

    // Au plus ~900 ids par appel (limite des paramètres SQLite).
    @Query("SELECT * FROM playlist_items WHERE localId IN (:ids)")
    suspend fun getItemsByIds(ids: List<Int>): List<PlaylistItem>

    @Query("SELECT * FROM playlist_items WHERE profileId = :profileId AND isFavorite = 1 ORDER BY name")
    fun getFavorites(profileId: String): Flow<List<PlaylistItem>>

    @Query("SELECT * FROM playlist_items WHERE profileId = :profileId AND isPersonalList = 1 ORDER BY name")
    fun getPersonalList(profileId: String): Flow<List<PlaylistItem>>

    // Entrées d'une catégorie, dans l'ordre du fournisseur.
    @Query(
        "SELECT * FROM playlist_items WHERE profileId = :profileId AND streamType = :type " +
            "AND groupTitle = :category ORDER BY localId"
    )
    suspend fun getItemsByCategory(type: StreamType, profileId: String, category: String): List<PlaylistItem>

    @Query("SELECT * FROM playlist_items WHERE tmdbId = :tmdbId AND streamType = :type")
    suspend fun getItemsByTmdbId(tmdbId: Int, type: StreamType): List<PlaylistItem>

    @Query(
        "SELECT localId, id, name, groupTitle, epgChannelId FROM playlist_items " +
            "WHERE profileId = :profileId AND streamType = :type AND id IN (:ids)"
    )
    suspend fun localIdsParIdFournisseur(profileId: String, type: StreamType, ids: List<String>): List<ReferenceChaine>

    @Query(
        "SELECT localId, id, name, groupTitle, epgChannelId FROM playlist_items " +
            "WHERE profileId = :profileId AND streamType = :type"
    )
    suspend fun referencesChaines(profileId: String, type: StreamType): List<ReferenceChaine>

    @Query(
        "SELECT * FROM playlist_items WHERE profileId = :profileId AND streamType IN (:types) " +
            "AND backdropUrl IS NOT NULL AND backdropUrl != '' ORDER BY RANDOM() LIMIT :limit"
    )
    suspend fun auHasardAvecImage(profileId: String, types: List<StreamType>, limit: Int): List<PlaylistItem>

    //--- RECHERCHE ---
    @RawQuery
    suspend fun rawQueryItems(query: SupportSQLiteQuery): List<PlaylistItem>

    @Query(
        "SELECT * FROM playlist_items WHERE profileId = :profileId " +
            "AND name LIKE '%' || :query || '%' LIMIT :limit"
    )
    suspend fun searchAll(query: String, limit: Int, profileId: String): List<PlaylistItem>

    @Query(
        "SELECT * FROM playlist_items WHERE profileId = :profileId AND streamType = :type " +
            "AND name LIKE '%' || :query || '%' LIMIT :limit"
    )
    suspend fun searchByType(type: StreamType, query: String, limit: Int, profileId: String): List<PlaylistItem>

    //--- SYNCHRONISATION ---
    @Query("SELECT COUNT(*) FROM playlist_items WHERE profileId = :profileId")
    suspend fun countItems(profileId: String): Int

    @Query("SELECT COUNT(*) FROM playlist_items WHERE profileId = :profileId AND streamType = :type")
    suspend fun countItemsByType(type: StreamType, profileId: String): Int

    @Query(
        "SELECT COUNT(*) FROM playlist_items WHERE profileId = :profileId " +
            "AND groupTitle IS NOT NULL AND groupTitle != ''"
    )
    suspend fun countItemsWithGroupTitle(profileId: String): Int

    @Query(
        "SELECT localId, id, syncFingerprint, isFavorite, isPersonalList, tmdbId, groupTitle, " +
            "sourceTag AS source FROM playlist_items WHERE profileId = :profileId"
    )
    suspend fun getProfileIdentities(profileId: String): List<ItemIdentity>

    // Entrées des sources M3U additionnelles (celles qui portent un sourceTag).
    @Query(
        "SELECT localId, id, syncFingerprint, isFavorite, isPersonalList, tmdbId, groupTitle, " +
            "sourceTag AS source FROM playlist_items WHERE profileId = :profileId AND sourceTag IS NOT NULL"
    )
    suspend fun getExtraSourceIdentities(profileId: String): List<ItemIdentity>

    // Entrées importées par l'API Xtream (sans sourceTag) d'un type.
    @Query(
        "SELECT localId, id, syncFingerprint, isFavorite, isPersonalList, tmdbId, groupTitle, " +
            "sourceTag AS source FROM playlist_items WHERE profileId = :profileId " +
            "AND streamType = :type AND sourceTag IS NULL"
    )
    suspend fun getXtreamIdentities(type: StreamType, profileId: String): List<ItemIdentity>

    @Query(
        "SELECT COUNT(*) FROM playlist_items WHERE profileId = :profileId " +
            "AND streamType = :type AND sourceTag IS NULL"
    )
    suspend fun countXtreamItemsByType(type: StreamType, profileId: String): Int

    // Catégories nommées d'un type ; un libellé égal à l'id de catégorie n'est pas un nom.
    @Query(
        "SELECT DISTINCT groupTitle FROM playlist_items WHERE profileId = :profileId " +
            "AND streamType = :type AND groupTitle IS NOT NULL AND groupTitle != '' " +
            "AND groupTitle != IFNULL(categoryId, '') ORDER BY groupTitle"
    )
    suspend fun getDistinctGroupsByType(type: StreamType, profileId: String): List<String>

    // Entrées rattachées à une catégorie dont le nom manque (vide ou réduit à l'id).
    @Query(
        "SELECT COUNT(*) FROM playlist_items WHERE profileId = :profileId AND streamType = :type " +
            "AND categoryId IS NOT NULL AND categoryId != '' " +
            "AND (groupTitle IS NULL OR groupTitle = '' OR groupTitle = categoryId)"
    )
    suspend fun countItemsAwaitingCategoryName(type: StreamType, profileId: String): Int

    // Donne son nom aux entrées orphelines d'une catégorie ; renvoie le nombre de lignes modifiées.
    @Query(
        "UPDATE playlist_items SET groupTitle = :categoryName WHERE profileId = :profileId " +
            "AND streamType = :type AND categoryId = :categoryId " +
            "AND (groupTitle IS NULL OR groupTitle = '' OR groupTitle = categoryId)"
    )
    suspend fun assignGroupTitleByCategoryId(
        type: StreamType,
        profileId: String,
        categoryId: String,
        categoryName: String
    ): Int
}

/*
 * DAO tests on an in-memory Room database that is rebuilt before each test and closed after it.
 * `item()` builds entries for profile `p1` by default, with a stream URL derived from the name and
 * a local id left for Room to assign. The three tests cover per-profile categories, favourites and
 * the personal list; LIKE, raw and full-text search; and sync identities, category-name repair and
 * deletion.
 */
package com.jalranor.powtv_mobile.data

import android.content.Context
import androidx.room.Room
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.test.core.app.ApplicationProvider
import com.jalranor.powtv_mobile.data.local.AppDatabase
import com.jalranor.powtv_mobile.data.local.PlaylistDao
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaylistDaoTest {
    private lateinit var db: AppDatabase
    private lateinit var dao: PlaylistDao

    /**
     * Items with the same name share a stream URL; only `profile` and `id` tell apart the
     * duplicates inserted below.
     */
    private fun item(name: String, type: StreamType, group: String?, id: String? = null, profile: String = "p1",
                     categoryId: String? = null, sourceTag: String? = null) =
        PlaylistItem(id = id, name = name, streamUrl = "http://h/$name", streamType = type, groupTitle = group,
            profileId = profile, categoryId = categoryId, sourceTag = sourceTag)

    @Before
    fun open() {
        val context: Context = ApplicationProvider.getApplicationContext()
        db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        dao = db.playlistDao()
    }

    @After
    fun close() = db.close()

    @Test
    fun categoriesFavouritesAndPersonalListOfOneProfile() = runBlocking {
        // The `p2` copy of TF1 has the same provider id `"1"`, so every query below must stay
        // inside its profile.
        dao.insertAll(listOf(
            item("TF1", StreamType.LIVE, "France", "1"),
            item("France 2", StreamType.LIVE, "France", "2"),
            item("BBC", StreamType.LIVE, "UK", "3"),
            item("TF1", StreamType.LIVE, "France", "1", profile = "p2"),
        ))
        val france = dao.getItemsByCategory(StreamType.LIVE, "p1", "France")
        // Expected in insertion order: TF1 before France 2.
        assertEquals(listOf("TF1", "France 2"), france.map { it.name })

        // Local ids are taken from the query results, because Room assigns them on insert.
        dao.setFavorite(france[1].localId, true)
        dao.setPersonalList(france[0].localId, true)
        assertEquals(listOf("France 2"), dao.getFavorites("p1").first().map { it.name })
        assertEquals(listOf("TF1"), dao.getPersonalList("p1").first().map { it.name })
        assertEquals(emptyList<PlaylistItem>(), dao.getFavorites("p2").first())

        // Mise à jour d'une synchro : l'état utilisateur passé dans la copie est conservé.
        dao.updateItems(listOf(france[1].copy(name = "France 2 HD")))
        assertEquals("France 2 HD", dao.getItemByLocalId(france[1].localId)!!.name)
        // Of the ids `"2"` and `"9"`, only `"2"` exists under `p1` as LIVE, so one row is
        // returned.
        assertEquals(listOf(france[1].localId), dao.localIdsParIdFournisseur("p1", StreamType.LIVE, listOf("2", "9")).map { it.localId })
    }

    @Test
    fun searchByLikeRawQueryAndFtsRebuild() = runBlocking {
        dao.insertAll(listOf(
            item("Star Wars", StreamType.MOVIE, "Films"),
            item("Star Trek", StreamType.SERIES, "Séries"),
            item("Star Wars", StreamType.MOVIE, "Films", profile = "p2"),
        ))
        // Both `p1` items match `star` regardless of case; the `p2` film is excluded.
        assertEquals(2, dao.searchAll("star", 10, "p1").size)
        assertEquals(listOf("Star Trek"), dao.searchByType(StreamType.SERIES, "star", 10, "p1").map { it.name })

        // Forme de la requête de MoteurDeRecherche : le type est lié par son nom.
        val films = dao.rawQueryItems(SimpleSQLiteQuery(
            "SELECT p.* FROM `playlist_items` p WHERE p.`profileId` = ? AND p.`streamType` = ?", arrayOf("p1", "MOVIE")))
        assertEquals(listOf("Star Wars"), films.map { it.name })

        // Reconstruction de l'index plein texte faite après un import.
        val base = db.openHelper.writableDatabase
        // SQLite's special `rebuild` insert repopulates the full-text index from its content
        // table.
        base.execSQL("INSERT INTO `playlist_items_fts`(`playlist_items_fts`) VALUES('rebuild')")
        // Only the Star Trek row contains `trek`, so the count is 1.
        base.query("SELECT COUNT(*) FROM playlist_items_fts WHERE playlist_items_fts MATCH 'trek'").use {
            it.moveToFirst()
            assertEquals(1, it.getInt(0))
        }
    }

    @Test
    fun syncIdentitiesAndCategoryRepair() = runBlocking {
        // Film A's group equals its category id, and Film B has no group; both count as unnamed.
        // `Extra` has no provider id but carries a source tag.
        dao.insertAll(listOf(
            item("Film A", StreamType.MOVIE, "12", id = "100", categoryId = "12"),
            item("Film B", StreamType.MOVIE, null, id = "101", categoryId = "12"),
            item("Extra", StreamType.MOVIE, "Divers", sourceTag = "Liste 2"),
        ))
        // Only items with a provider id are returned; `Extra` has none.
        assertEquals(setOf("100", "101"), dao.getXtreamIdentities(StreamType.MOVIE, "p1").map { it.id }.toSet())
        assertEquals(listOf("Liste 2"), dao.getExtraSourceIdentities("p1").map { it.source })
        assertEquals(2, dao.countXtreamItemsByType(StreamType.MOVIE, "p1"))

        // Catégories réduites à leur id : rien de nommé hormis la source additionnelle.
        assertEquals(listOf("Divers"), dao.getDistinctGroupsByType(StreamType.MOVIE, "p1"))
        assertEquals(2, dao.countItemsAwaitingCategoryName(StreamType.MOVIE, "p1"))
        // Returns the number of rows updated: both films in category `12`.
        assertEquals(2, dao.assignGroupTitleByCategoryId(StreamType.MOVIE, "p1", "12", "Action"))
        assertEquals(listOf("Action", "Divers"), dao.getDistinctGroupsByType(StreamType.MOVIE, "p1"))
        assertEquals(0, dao.countItemsAwaitingCategoryName(StreamType.MOVIE, "p1"))

        // Deletes every `p1` item by the local ids returned from the profile's identities.
        dao.deleteByLocalIds(dao.getProfileIdentities("p1").map { it.localId })
        assertEquals(0, dao.countItems("p1"))
    }
}

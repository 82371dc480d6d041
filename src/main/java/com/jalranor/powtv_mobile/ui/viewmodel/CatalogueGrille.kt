/*
 * Builds the item lists for one stream type's catalogue grid within a profile. masquees merges
 * hidden and locked category names into one flow. The caller passes that set to categories and
 * charger, which add adult categories to it. charger then pulls items from the playlist
 * repository, the playback history or Trakt, depending on the category name. Pseudo-category names
 * are matched before real ones, so a provider category that shares one of those names gets the
 * pseudo-category's content. trier orders the result, and progression turns playback records into
 * per-item progress.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.playback.PlaybackProgress
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.data.trakt.TraktMedia
import com.jalranor.powtv_mobile.data.trakt.TraktRepository
import com.jalranor.powtv_mobile.util.AdultCategories
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * Contenu des grilles Films et Séries d'un profil : catégories du fournisseur et
 * pseudo-catégories (« Reprendre », « Favoris », Trakt, « All »), triées selon l'ordre choisi.
 */
internal class CatalogueGrille(
    private val type: StreamType,
    private val repository: PlaylistRepository,
    private val settingsRepository: SettingsRepository,
    private val playbackRepository: PlaybackRepository,
    private val traktRepository: TraktRepository,
) {
    /** Catégories masquées ou verrouillées du profil ; les catégories adultes s'y ajoutent au chargement. */
    fun masquees(profileId: String): Flow<Set<String>> =
        combine(
            settingsRepository.hiddenCategories(type, profileId),
            settingsRepository.lockedCategories(type, profileId),
        ) { cachees, verrouillees -> cachees + verrouillees }

    /** Catégories du fournisseur, les adultes comptées parmi les masquées. */
    suspend fun categories(profileId: String, masquees: Set<String>): Pair<List<String>, Set<String>> {
        val toutes = repository.getCategories(type, profileId)
        // Adult categories are excluded even if the profile never hid them. For example, with
        // provider categories [A, B], isAdult(B) true and masquees {}, the result is ([A, B],
        // {B}).
        return toutes to (masquees + toutes.filter { AdultCategories.isAdult(it) })
    }

    /**
     * The two Trakt pseudo-categories are offered only when Trakt reports it is configured.
     */
    fun categoriesTrakt(): List<String> =
        if (traktRepository.isConfigured()) listOf(TRAKT_HISTORIQUE, TRAKT_LISTE) else emptyList()

    suspend fun charger(profileId: String, categorie: String, masquees: Set<String>): List<PlaylistItem> {
        // This filter runs after every branch, so favourites, resume and Trakt results are also
        // limited to this type and profile. It also drops hidden or adult groups and names
        // starting with "[X]".
        val visible = { item: PlaylistItem ->
            item.streamType == type && item.profileId == profileId && item.groupTitle !in masquees &&
                !AdultCategories.isAdult(item.groupTitle) && !item.name.startsWith("[X]")
        }
        val items = when (categorie) {
            // Concatenates every non-excluded category in provider order, one repository call per
            // category. An item filed under two categories appears twice until the final
            // distinctBy.
            TOUT -> categories(profileId, masquees).let { (toutes, exclues) ->
                toutes.filter { it !in exclues }.flatMap { repository.getItemsByCategory(type, profileId, it) }
            }
            // Takes one snapshot of the favourites flow instead of following later changes.
            FAVORIS -> repository.getFavorites(profileId).first()
            REPRENDRE -> {
                // Les plus récentes d'abord ; un contenu vu jusqu'au bout n'est plus à reprendre.
                val ids = playbackRepository.recents.first().filter { !it.watched && it.positionMs > 0 }
                    .map { it.localId }.distinct()
                // The map makes the result follow the order of ids rather than the order the
                // repository returns. Ids with no matching item are dropped.
                val parId = repository.getItemsByIds(ids).associateBy { it.localId }
                ids.mapNotNull { parId[it] }
            }
            // Sans réseau, l'historique Trakt est vide.
            TRAKT_HISTORIQUE -> parTmdb(
                runCatching { traktRepository.getHistory() }.getOrDefault(emptyList()).mapNotNull { media(it.movie, it.show) }
            )
            TRAKT_LISTE -> parTmdb(traktRepository.watchlist.value.mapNotNull { media(it.movie, it.show) })
            else -> if (categorie in masquees) emptyList() else repository.getItemsByCategory(type, profileId, categorie)
        }
        // distinctBy keeps the first occurrence, so the order each branch produced survives
        // deduplication.
        return items.filter(visible).distinctBy { it.localId }
    }

    /**
     * Picks the movie or show entry that matches this grid's type. Returns null when that entry or
     * its TMDB id is missing, so the callers' mapNotNull skips it.
     */
    private fun media(film: TraktMedia?, serie: TraktMedia?): Int? =
        (if (type == StreamType.MOVIE) film else serie)?.ids?.tmdb

    /**
     * Each TMDB id is queried once, and one id can return several local items.
     */
    private suspend fun parTmdb(tmdbIds: List<Int>): List<PlaylistItem> =
        tmdbIds.distinct().flatMap { repository.findAllByTmdbId(it, type) }

    companion object {
        const val TOUT = "All"
        const val FAVORIS = "Favoris"
        const val REPRENDRE = "Reprendre"
        const val TRAKT_HISTORIQUE = "Trakt historique"
        const val TRAKT_LISTE = "Trakt liste"

        /** Ordres du menu de tri. */
        const val PAR_DATE = "Date d'ajout"
        const val PAR_NOM = "Nom"
        const val PAR_NOTE = "Note"

        /** « Reprendre » et l'historique Trakt gardent leur ordre chronologique. */
        fun trier(items: List<PlaylistItem>, categorie: String, ordre: String): List<PlaylistItem> = when {
            // These two lists ignore the chosen sort order and keep the order charger produced.
            categorie == REPRENDRE || categorie == TRAKT_HISTORIQUE -> items
            // The case-insensitive comparator places "abc" and "Abc" together instead of putting
            // all upper-case names first.
            ordre == PAR_NOM -> items.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
            // Unrated items get -1.0, so they land after every rating of zero or more. Likewise,
            // the next branch puts items without an added date last.
            ordre == PAR_NOTE -> items.sortedByDescending { it.rating ?: -1.0 }
            else -> items.sortedByDescending { it.added ?: 0L }
        }

        /** Avancement (0..1) par localId, la lecture la plus récente d'abord. */
        fun progression(recents: List<PlaybackProgress>): Map<Int, Float> =
            recents.filter { it.durationMs > 0 }.distinctBy { it.localId }
                .associate { it.localId to (it.positionMs.toFloat() / it.durationMs).coerceIn(0f, 1f) }
    }
}

/*
 * Builds the "live now" cards for the active profile. It returns an empty list if there is no
 * active profile, its id is blank, guide or live display is turned off, or there is no EPG cache.
 * Otherwise it gathers live favourites and recently played live channels and removes hidden,
 * locked and adult groups. It then gives each channel a guide identifier and asks the EPG cache
 * for the programmes airing at the current instant. Time values are shifted by the profile's EPG
 * offset, both for the lookup and for the results.
 */
package com.jalranor.powtv_mobile.data.direct

import com.jalranor.powtv_mobile.data.epg.EpgDao
import com.jalranor.powtv_mobile.data.epg.EpgRepository
import com.jalranor.powtv_mobile.data.local.PlaylistDao
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.model.cleGuide
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.util.AdultCategories
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Fournit l'écran "En direct en ce moment", alimenté par le cache EPG :
 * pour chaque chaîne suivie (favoris puis récemment lus), le programme
 * actuellement diffusé.
 *
 * La correspondance chaîne → programme tient compte des alias
 * (EpgRepository.getAliases).
 */
@Singleton
class DirectMaintenantRepository @Inject constructor(
    private val epgRepository: EpgRepository,
    private val epgDao: EpgDao,
    private val playlistDao: PlaylistDao,
    private val playbackRepository: PlaybackRepository,
    private val sessionRepository: SessionRepository,
    private val settingsRepository: SettingsRepository
) {

    suspend fun charger(): List<DirectMaintenant> = withContext(Dispatchers.IO) {
        val profil = sessionRepository.activeProfile.first() ?: return@withContext emptyList()
        val profileId = profil.id
        if (profileId.isBlank()) return@withContext emptyList()
        if (!profil.showEpg || !profil.showLive) return@withContext emptyList()

        // Pas de cache EPG → pas d'écran.
        if (runCatching { epgDao.getUpdatedAt(profileId) }.getOrNull() == null) {
            return@withContext emptyList()
        }

        val favoris = runCatching { playlistDao.getFavorites(profileId).first() }
            .getOrDefault(emptyList())
            .filter { it.streamType == StreamType.LIVE }

        val recentsBruts = runCatching { playbackRepository.recents.first() }
            .getOrDefault(emptyList())
        // Newest plays come first, so `distinct` keeps each channel at its latest position. At
        // most 60 identifiers are kept.
        val recentsIds = recentsBruts
            .sortedByDescending { it.updatedAtMs }
            .map { it.localId }
            .distinct()
            .take(MAX_RECENTS_LUS)
        // Results are re-indexed by id so the list follows recency order, not the order the DAO
        // returns rows. Identifiers with no matching live item of this profile are dropped.
        val recents = if (recentsIds.isEmpty()) emptyList()
        else playlistDao.getItemsByIds(recentsIds)
            .filter { it.streamType == StreamType.LIVE && it.profileId == profileId }
            .associateBy { it.localId }
            .let { byId -> recentsIds.mapNotNull { byId[it] } }

        // If reading these settings fails, it counts as having no hidden or locked categories, so
        // filtering is skipped rather than the screen failing.
        val categoriesCachees = runCatching {
            settingsRepository.hiddenCategories(StreamType.LIVE, profileId).first()
        }.getOrDefault(emptySet())
        val categoriesVerrouillees = runCatching {
            settingsRepository.lockedCategories(StreamType.LIVE, profileId).first()
        }.getOrDefault(emptySet())

        // Favoris d'abord, puis les chaînes récemment lues.
        val candidates = (favoris + recents)
            .distinctBy { it.localId }
            .filterNot { item ->
                val groupe = item.groupTitle
                (groupe != null && (
                    groupe in categoriesCachees ||
                    groupe in categoriesVerrouillees ||
                    AdultCategories.isAdult(groupe)
                )) || item.name.startsWith("[X]")
            }
            .take(MAX_CHAINES)
        if (candidates.isEmpty()) return@withContext emptyList()

        val aliases = runCatching { epgRepository.getAliases(profileId) }.getOrDefault(emptyMap())
        // These are the guide identifiers that aliases point to, used to check whether a channel's
        // own key exists in the cache.
        val idsCacheEpg = aliases.values.toHashSet()

        // Chaîne → identifiant de guide effectivement utilisé pour la
        // requête EPG (chaînes sans identifiant ni alias connu exclues).
        val guideParChaine = candidates.mapNotNull { item ->
            val cleGuide = item.cleGuide()
            // A channel's own key wins when the cache knows it. Otherwise the alias for its
            // normalized name is used, and if there is none, the unknown key is used anyway. When
            // both are null, the channel is left out.
            val idGuide = when {
                cleGuide != null && cleGuide in idsCacheEpg -> cleGuide
                else -> aliases[epgRepository.normalizeName(item.name)] ?: cleGuide
            } ?: return@mapNotNull null
            item.localId to idGuide
        }.toMap()
        if (guideParChaine.isEmpty()) return@withContext emptyList()

        val decalageMs = profil.epgOffsetHours * HEURE
        val nowCache = System.currentTimeMillis() - decalageMs
        // The one-millisecond window only asks for programmes that overlap the current instant.
        // The filter below checks the same condition again on the results.
        val programmes = runCatching {
            epgDao.getForChannels(
                profileId = profileId,
                channelIds = guideParChaine.values.distinct(),
                windowStart = nowCache,
                windowEnd = nowCache + 1L
            )
        }.getOrDefault(emptyList())

        // Programme de référence par chaîne : celui qui vient de commencer
        // (chevauchement le plus récent), jamais le suivant.
        val programmeParChaine = programmes
            .filter { it.start <= nowCache && it.stop > nowCache }
            .groupBy { it.channelId }
            .mapValues { (_, groupe) -> groupe.maxBy { it.start } }

        // Several channels can share one guide identifier. Only the first one, in
        // favourites-then-recents order, gets a card.
        val parCle = mutableSetOf<String>()
        candidates.mapNotNull { item ->
            val idGuide = guideParChaine[item.localId] ?: return@mapNotNull null
            val programme = programmeParChaine[idGuide] ?: return@mapNotNull null
            if (!parCle.add(idGuide)) return@mapNotNull null
            val titre = programme.title.trim()
            // A blank title gives no card, and the guide identifier stays marked as used.
            if (titre.isEmpty()) return@mapNotNull null
            DirectMaintenant(
                chaine = item,
                titre = titre,
                debut = programme.start + decalageMs,
                fin = programme.stop + decalageMs
            )
        }.take(MAX_CARTES)
    }

    private companion object {
        /**
         * Milliseconds in one hour.
         */
        private const val HEURE = 60L * 60L * 1000L
        private const val MAX_CHAINES = 40
        private const val MAX_RECENTS_LUS = 60
        private const val MAX_CARTES = 15
    }
}

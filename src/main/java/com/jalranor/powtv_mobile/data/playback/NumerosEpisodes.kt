/*
 * Maps episode IDs to (season, episode) numbers, backed by a SharedPreferences file that is loaded
 * into a StateFlow at construction. The resoudre method takes (seriesId, episodeId) pairs and
 * skips IDs already known. It fetches series info once per remaining series from the active
 * profile's Xtream server. Any numbers it finds are written to disk and merged into the flow, all
 * under one mutex.
 */
package com.jalranor.powtv_mobile.data.playback

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.jalranor.powtv_mobile.data.model.XtreamEpisode
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.session.SessionRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Résout et mémorise le numéro (saison, épisode) des épisodes *repris*, par `episodeId`.
 *
 * Les infos de série sont interrogées une fois par série concernée, et les numéros trouvés
 * sont mis en cache disque. L'affichage lit une map réactive [connus].
 */
@Singleton
class NumerosEpisodes @Inject constructor(
    @ApplicationContext context: Context,
    private val repository: PlaylistRepository,
    private val sessionRepository: SessionRepository,
) {
    /**
     * This must be declared before _connus, because lireTout reads prefs while the property
     * initializers run in order.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("reprise_episodes", Context.MODE_PRIVATE)
    private val verrou = Mutex()

    private val _connus = MutableStateFlow(lireTout())

    /** episodeId → (saison, épisode), réactif. */
    val connus: StateFlow<Map<Int, Pair<Int, Int>>> = _connus.asStateFlow()

    /**
     * Entries that don't parse are dropped. These are a non-numeric key, a non-string value, or a
     * non-numeric part.
     */
    private fun lireTout(): Map<Int, Pair<Int, Int>> = prefs.all.mapNotNull { (k, v) ->
        val id = k.toIntOrNull() ?: return@mapNotNull null
        val s = (v as? String) ?: return@mapNotNull null
        // For example, "3|7" gives season 3 and episode 7.
        val saison = s.substringBefore('|').toIntOrNull() ?: return@mapNotNull null
        val episode = s.substringAfter('|').toIntOrNull() ?: return@mapNotNull null
        id to (saison to episode)
    }.toMap()

    /** Résout les épisodes inconnus : `aResoudre` = (seriesId, episodeId). */
    suspend fun resoudre(aResoudre: List<Pair<String, Int>>) = withContext(Dispatchers.IO) {
        verrou.withLock {
            // The check runs inside the lock, so concurrent calls don't fetch an episode that
            // another call just resolved.
            val inconnus = aResoudre.filterNot { (_, epId) -> _connus.value.containsKey(epId) }
            if (inconnus.isEmpty()) return@withContext

            val profil = sessionRepository.activeProfile.first() ?: return@withContext
            val id = profil.identifiantsXtream() ?: return@withContext
            val apiUrl = (
                if (id.baseUrl.startsWith("http://") || id.baseUrl.startsWith("https://")) id.baseUrl
                else "http://${id.baseUrl}"
                ).trimEnd('/') + "/player_api.php"

            val nouveaux = HashMap<Int, Pair<Int, Int>>()
            val parSerie = inconnus.groupBy({ it.first }, { it.second })
            for ((seriesId, epIds) in parSerie) {
                // A failed or null fetch skips that series, so its episodes stay unknown and are
                // retried on a later call.
                val info = runCatching {
                    repository.fetchSeriesInfo(apiUrl, id.username, id.password, seriesId)
                }.getOrNull() ?: continue
                val flat = (info.episodes?.values?.flatten() ?: emptyList<XtreamEpisode>())
                for (epId in epIds) {
                    val e = flat.firstOrNull { it.id == epId } ?: continue
                    val s = e.season; val n = e.episodeNum
                    // Episodes with no season or number are not stored, so each later call asks
                    // for them again.
                    if (s != null && n != null) nouveaux[epId] = s to n
                }
            }

            if (nouveaux.isNotEmpty()) {
                // The value uses the same "season|episode" format that lireTout parses.
                prefs.edit { nouveaux.forEach { (epId, sn) -> putString(epId.toString(), "${sn.first}|${sn.second}") } }
                _connus.value = _connus.value + nouveaux
            }
        }
    }
}

/*
 * Decides whether a profile's playlist can be entered directly and, when it can't, runs the import
 * and cache warm-up first. activer waits for any background import and repairs categories for
 * Xtream logins. It then imports the missing stream types under a 10-minute cap and warms the
 * caches, clearing the progress and name callbacks in finally. Warming loads TMDB trending lists,
 * resolves playlist matches and preloads categories. A profile is recorded in a shared set only
 * when warming finishes in time, and estPrete and prechauffageSeul both check that set.
 */
package com.jalranor.powtv_mobile.data.repository

import android.os.SystemClock
import android.util.Log
import com.jalranor.powtv_mobile.data.model.ImportProgress
import com.jalranor.powtv_mobile.data.model.ImportStage
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.model.TmdbMovie
import com.jalranor.powtv_mobile.data.model.TmdbTv
import com.jalranor.powtv_mobile.data.session.LoginType
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@Singleton
class ActivateurDePlaylist @Inject constructor(
    internal val playlistRepository: PlaylistRepository,
    private val tmdbRepository: TmdbRepository
) {
    /**
     * Holds the ids of profiles whose warm-up finished within its 90 s limit. It is concurrent
     * because this singleton is shared and warm-ups run in parallel coroutines.
     */
    private val dejaChauffees: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    suspend fun estPrete(cible: Profile): Boolean {
        if (cible.id !in dejaChauffees) return false
        // If this lookup fails, the default of LIVE makes the list non-empty, so the profile is
        // reported as not ready.
        val aimporter = runCatching {
            playlistRepository.missingTypesForProfile(
                cible.id, cible.showLive, cible.showVod, cible.showSeries
            )
        }.getOrDefault(listOf(StreamType.LIVE))
        if (aimporter.isNotEmpty()) return false
        // If the repair check fails, the default of true also reports not ready, so any error here
        // means the profile must go through activer.
        return !runCatching { playlistRepository.needsCategoryRepair(cible.id) }.getOrDefault(true)
    }

    suspend fun catalogueVide(cible: Profile): Boolean {
        // Counts the enabled types. For example, with live and VOD enabled and series off, types
        // is 2, and the method returns true only if both are missing.
        val types = listOf(cible.showLive, cible.showVod, cible.showSeries).count { it }
        if (types == 0) return false
        val manquants = runCatching {
            playlistRepository.missingTypesForProfile(
                cible.id, cible.showLive, cible.showVod, cible.showSeries
            )
        }.getOrElse { return false }
        return manquants.size == types
    }

    suspend fun activer(
        cible: Profile,
        progres: (ImportProgress?) -> Unit,
        nom: (String?) -> Unit
    ): Boolean {
        val debut = SystemClock.elapsedRealtime()
        fun etape(message: String) = Log.i(TAG, "${cible.name} : $message (+${SystemClock.elapsedRealtime() - debut} ms)")
        etape("debut")

        // If this check fails, the profile is treated as having no background import in progress.
        val importEnCours = runCatching {
            playlistRepository.importDeFondEnCours(cible.id)
        }.getOrDefault(false)
        if (importEnCours) {
            nom(cible.name)
            progres(ImportProgress("", null, ImportStage.PREPARING))
            etape("attente de l'import de fond")
            // Both a timeout and a failure are ignored here; the missing-type count below decides
            // what happens next.
            withTimeoutOrNull(600_000L) {
                runCatching { playlistRepository.attendreImportDeFond(cible.id) }
            }
            etape("import de fond termine")
        }

        val aimporter = runCatching {
            playlistRepository.missingTypesForProfile(
                cible.id, cible.showLive, cible.showVod, cible.showSeries
            )
        }.getOrDefault(emptyList())
        var sansCategories = runCatching { playlistRepository.needsCategoryRepair(cible.id) }.getOrDefault(false)
        // Only Xtream logins with a base URL get a targeted category refresh. The check is re-run
        // afterwards, so a refresh that fails or times out still leads to the full import.
        if (sansCategories
            && cible.loginType == LoginType.XTREAM
            && !cible.xtreamBaseUrl.isNullOrBlank()
        ) {
            nom(cible.name)
            progres(ImportProgress("", null, ImportStage.FETCHING_CATEGORIES))
            withTimeoutOrNull(90_000L) {
                runCatching { playlistRepository.refreshCategories(cible) }
            }
            sansCategories = runCatching { playlistRepository.needsCategoryRepair(cible.id) }.getOrDefault(false)
        }
        etape("comptage : manquants=$aimporter sansCategories=$sansCategories")
        // Fast path: nothing is missing, so the caches are only warmed, and that step is skipped
        // if they are already warm.
        if (aimporter.isEmpty() && !sansCategories) {
            prechauffageSeul(cible.id, progres)
            etape("prechauffage termine, entree")
            progres(null)
            nom(null)
            return true
        }
        // To get past the fast path, sansCategories must be true or aimporter must be non-empty,
        // so this value is true from here on.
        val besoinImport = sansCategories || aimporter.isNotEmpty()
        var incomplet = false
        nom(cible.name)
        progres(ImportProgress("", null, ImportStage.PREPARING))
        try {
            var erreurReseau = false
            // A null result means the 10-minute timeout expired. A failure sets both incomplet and
            // erreurReseau, and either one makes the method return false.
            val resultat = withTimeoutOrNull(600_000L) {
                runCatching {
                    playlistRepository.importAllCategoriesParallel(
                        profile = cible,
                        forceRefresh = besoinImport,
                        onProgress = { p -> progres(p) }
                    )
                }.onFailure { incomplet = true }
            }
            etape("import termine")
            if (resultat == null) {
                Log.w("PlaylistImport", "IMPORT EXPIRE (10 min) pour ${cible.name}")
                erreurReseau = true
            } else if (resultat.isFailure) {
                Log.w("PlaylistImport", "IMPORT ECHOUE pour ${cible.name} : ${resultat.exceptionOrNull()}")
                erreurReseau = true
            }
            // The caches are warmed even after a failed or expired import, so the user still gets
            // in, but the method reports false.
            progres(ImportProgress("", 0.97f, ImportStage.PREPARING_HOME))
            chauffeLesCaches(cible.id)
            etape("prechauffage termine, entree")
            progres(ImportProgress("", 1.0f, ImportStage.FINISHED))

            return !incomplet && !erreurReseau
        } finally {
            progres(null)
            nom(null)
        }
    }

    suspend fun prechaufferApresImport(profileId: String) = chauffeLesCaches(profileId)

    private suspend fun prechauffageSeul(profileId: String, progres: (ImportProgress?) -> Unit) {
        coroutineScope {
            // Skips the work if the profile was already warmed, so nothing is shown and the method
            // returns at once.
            if (profileId in dejaChauffees) return@coroutineScope
            val job = launch { chauffeLesCaches(profileId) }
            // Only show the home preparation step if warming takes longer than a moment
            if (withTimeoutOrNull(500L) { job.join() } == null) {
                progres(ImportProgress("", 0.9f, ImportStage.PREPARING_HOME))
                job.join()
            }
        }
    }

    internal suspend fun chauffeLesCaches(profileId: String) {
        val debut = SystemClock.elapsedRealtime()
        fun etape(message: String) =
            Log.i(TAG, "prechauffage : $message (+${SystemClock.elapsedRealtime() - debut} ms)")
        // ok is non-null only if the whole block finishes within 90 s. Ordinary errors are
        // swallowed, but cancellation is rethrown so the timeout can still stop the block.
        val ok = withTimeoutOrNull(90_000L) {
            try {
                coroutineScope {
                    val films = async { tmdbRepository.getTrendingMovies().getOrThrow() }
                    val series = async { tmdbRepository.getTrendingTv().getOrThrow() }
                    // Both lists must load before matching starts. If either TMDB call fails,
                    // matching is skipped, but the category preload below still runs.
                    prechaufferCorrespondances(profileId, films.await(), series.await())
                    films.await().size + series.await().size
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
            try {
                playlistRepository.preloadCategoriesAndFirstPage(profileId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
            etape("categories et premieres pages chargees")
        }
        if (ok == null) etape("delai de 90 s atteint, entree quand meme")
        // Only a warm-up that finished in time is recorded, so a profile that hit the timeout is
        // warmed again on its next activation.
        if (ok != null) dejaChauffees.add(profileId)
    }

    internal suspend fun prechaufferCorrespondances(
        profileId: String,
        films: List<TmdbMovie>,
        series: List<TmdbTv>
    ) {
        // Starts one coroutine per title. coroutineScope waits for all of them, and runCatching
        // stops one failed match from cancelling the others.
        coroutineScope {
            films.forEach { film ->
                launch { runCatching { playlistRepository.findMovieMatch(profileId, film) } }
            }
            series.forEach { serie ->
                launch { runCatching { playlistRepository.findSeriesMatch(profileId, serie) } }
            }
        }
    }

    // Listes TMDB et journal d'étape lus par chauffeLesCachesFini.
    internal suspend fun filmsTendanceTmdb(): Result<List<TmdbMovie>> = tmdbRepository.getTrendingMovies()

    internal suspend fun filmsPopulairesTmdb(): Result<List<TmdbMovie>> = tmdbRepository.getPopularMovies()

    internal suspend fun seriesTendanceTmdb(): Result<List<TmdbTv>> = tmdbRepository.getTrendingTv()

    internal suspend fun seriesPopulairesTmdb(): Result<List<TmdbTv>> = tmdbRepository.getPopularTv()

    /**
     * t0 is expected to come from SystemClock.elapsedRealtime. The log line uses the same format
     * as the local etape in chauffeLesCaches.
     */
    internal fun chauffeLesCachesEtape(t0: Long, message: String) =
        Log.i(TAG, "prechauffage : $message (+${SystemClock.elapsedRealtime() - t0} ms)")

    /**
     * Returns null for an ordinary exception and rethrows cancellation, so timeouts and
     * cancellation still propagate.
     */
    private suspend fun <T> sansAnnulationAvalee(bloc: () -> T): T? = try {
        bloc()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    private companion object {
        /**
         * Same 90-second value as the warm-up limit used in chauffeLesCaches.
         */
        const val DELAI_PRECHAUFFAGE_MS = 90_000L
        const val TAG = "Activateur"
    }
}

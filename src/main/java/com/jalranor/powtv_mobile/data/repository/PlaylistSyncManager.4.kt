package com.jalranor.powtv_mobile.data.repository

import android.util.Log
import com.jalranor.powtv_mobile.data.api.XtreamApiService
import com.jalranor.powtv_mobile.data.local.PlaylistDao
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.model.XtreamCategory
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.exp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

@Singleton
class PlaylistSyncManager @Inject constructor(
    private val apiService: XtreamApiService,
    private val playlistDao: PlaylistDao,
) {
    companion object {
        private const val TAG = "PlaylistSyncManager"

        //--- ESTIMATION D'AVANCEMENT EN CAPTURES SANS TOTAL CONNU ---
        private const val ECHELLE_ENTREES_XTREAM = 15_000.0

        /**
         * Estime l'avancement d'après le nombre d'entrées déjà analysées, sans
         * total connu : courbe `1 − e^(−parsed / échelle)`, croissante, nulle à 0
         * et bornée par 1, recadrée sur la plage `[start, end]`.
         */
        private fun estimatedFraction(parsed: Int, start: Float, end: Float): Float {
            // For example, parsed = 15 000 gives 1 − e^−1 ≈ 0.632, so with start 0.2 and end 0.8
            // the result is about 0.58. Parsed = 0 gives exactly start.
            val approximate = 1f - exp(-parsed / ECHELLE_ENTREES_XTREAM).toFloat()
            // coerceIn requires start <= end, otherwise it throws; it also keeps rounding from
            // pushing the result past either bound.
            return (start + (end - start) * approximate).coerceIn(start, end)
        }
    }

    //--- REPARATION DES CATEGORIES MANQUANTES ---
    /**
     * **Répare les catégories manquantes d'un profil SANS ré-importer.**
     *
     * Cette méthode rejoue UNIQUEMENT l'étape catégories : si `get_*_categories`
     * échoue ou ne renvoie rien, le type concerné est laissé tel quel et la
     * réparation passe au type suivant.
     *
     * Cible SÉLECTIVEMENT les types qui en ont besoin : un type est dans le
     * périmètre s'il n'a aucune catégorie persistée ET du contenu orphelin
     * ([PlaylistDao.countItemsAwaitingCategoryName] > 0).
     *
     * @return le nombre d'entrées remises dans une catégorie, 0 si aucun type
     * n'avait besoin d'être réparé.
     */
    suspend fun repairMissingCategories(
        baseUrl: String,
        username: String,
        pass: String,
        profileId: String,
    ): Int = withContext(Dispatchers.IO) {
        val typesCibles = mutableListOf<StreamType>()
        for (typeFlux in listOf(StreamType.LIVE, StreamType.MOVIE, StreamType.SERIES)) {
            val categoriesPersistees = playlistDao.getDistinctGroupsByType(typeFlux, profileId)
            // Le comptage des orphelins n'est fait que pour un type sans catégorie persistée
            if (categoriesPersistees.isEmpty() &&
                playlistDao.countItemsAwaitingCategoryName(typeFlux, profileId) > 0
            ) typesCibles += typeFlux
        }
        // Returning here skips every network call when no type needs repair.
        if (typesCibles.isEmpty()) return@withContext 0

        val playerApiUrl = "${formatUrl(baseUrl)}player_api.php"
        var categoriesReparees = 0
        for (typeFlux in typesCibles) {
            val categories: List<XtreamCategory> = try {
                val reponse = when (typeFlux) {
                    StreamType.LIVE -> apiService.getLiveCategories(playerApiUrl, username, pass)
                    StreamType.MOVIE -> apiService.getVodCategories(playerApiUrl, username, pass)
                    StreamType.SERIES -> apiService.getSeriesCategories(playerApiUrl, username, pass)
                }
                // A null body is treated as no categories, so the type is logged and skipped
                // below.
                reponse.body().orEmpty()
            } catch (erreur: Throwable) {
                Log.w(TAG, "Reparation des categories $typeFlux : appel echoue", erreur)
                emptyList()
            }
            if (categories.isEmpty()) {
                Log.w(TAG, "Reparation des categories $typeFlux : le panel n'en renvoie aucune")
                continue
            }
            for (categorie in categories) {
                // Adds the number of rows each label was applied to, so the total counts entries
                // rather than categories.
                categoriesReparees += playlistDao.assignGroupTitleByCategoryId(
                    typeFlux,
                    profileId,
                    categorie.categoryId,
                    categorie.categoryName,
                )
            }
            Log.i(TAG, "Categories $typeFlux reparees : ${categories.size} libelles appliques")
        }
        return@withContext categoriesReparees
    }

    var bgImportJob: Job? = null
    var bgImportProfileId: String? = null

    fun importDeFondEnCours(pid: String): Boolean {
        val job = bgImportJob
        // The field is read once into a local so the null check and isActive test the same job
        // even if the field is replaced meanwhile.
        return job != null && job.isActive && bgImportProfileId == pid
    }

    suspend fun attendreImportDeFond(pid: String) {
        val job = bgImportJob
        // This only suspends for an active import of this profile. Otherwise it returns at once.
        if (job != null && job.isActive && bgImportProfileId == pid) job.join()
    }
}

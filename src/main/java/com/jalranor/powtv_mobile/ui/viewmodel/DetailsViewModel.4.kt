package com.jalranor.powtv_mobile.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.model.TmdbCastMember
import com.jalranor.powtv_mobile.data.model.TmdbTv
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.TmdbRepository
import com.jalranor.powtv_mobile.util.TitleCleaner
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DetailsViewModel(
    private val repository: PlaylistRepository,
    private val tmdbRepository: TmdbRepository,
    private val localId: Int?,
) : ViewModel() {

    /** Nombre maximal de candidats TMDb résolus sur la playlist. */
    private val MAX_CANDIDATS = 30

    /**
     * Null means there is no outcome yet. resetDownloadStatus puts it back to null.
     */
    private val _downloadStatus = MutableStateFlow<Boolean?>(null)
    val downloadStatus: StateFlow<Boolean?> = _downloadStatus

    // ── Suggestions "Vous aimerez aussi" (recommandations TMDB) ───────────────

    /** Suggestions pour une série : recommandations TMDb de [tvId] et [similar], résolues
     *  sur la playlist, au plus [limit]. */
    private suspend fun buildSimilarMatchesTv(
        tvId: Int,
        similar: List<TmdbTv>,
        limit: Int,
    ): List<SimilarUi> {
        // If fetching recommendations fails, this falls back to an empty list, so only [similar]
        // feeds the suggestions.
        val recs = tmdbRepository.getRecommandationsSerie(tvId).getOrNull() ?: emptyList()
        // Recommandations et similaires entremêlés.
        val tmdbList = entremeler(recs, similar) { it.id }
        val verrouillees = exclusSuggestions(StreamType.SERIES)
        val out = ArrayList<SimilarUi>(limit)
        // Dédup par localId : deux titres TMDb proches peuvent matcher la même fiche.
        val vus = HashSet<Int>()
        // The series itself is filtered out before the cap, so it never takes one of the
        // MAX_CANDIDATS slots. At most 30 candidates reach the repository lookup, whatever the
        // limit.
        for (t in tmdbList.filter { it.id != tvId }.take(MAX_CANDIDATS)) {
            val name = t.name?.takeIf { it.isNotBlank() } ?: continue
            // The year comes from the first four characters of the date, e.g. "2021-05-03" gives
            // 2021. A short or non-numeric date leaves it null.
            val year = t.firstAirDate?.take(4)?.toIntOrNull()
            val names = listOfNotNull(name, t.originalName)
            // Correspondance stricte sur l'année.
            val match = repository.findBestMatchByAnyTitle(
                StreamType.SERIES, names, getAppLang(), year, tmdbId = t.id, strictYear = true,
            )
            if (match != null && suggestionPermise(match, verrouillees, vus)) {
                // Only accepted matches are recorded, so a rejected match never blocks a later
                // candidate.
                vus += match.localId
                out += SimilarUi(
                    localId = match.localId,
                    streamType = match.streamType,
                    title = name,
                    poster = t.posterPath?.takeIf { it.isNotBlank() }?.let { "https://image.tmdb.org/t/p/w500$it" },
                    backdrop = t.backdropPath?.takeIf { it.isNotBlank() }?.let { "https://image.tmdb.org/t/p/w1280$it" },
                    year = year,
                    rating = t.voteAverage?.takeIf { it > 0.0 },
                )
                // The limit is checked only after an item is added, and reaching it stops further
                // repository lookups.
                if (out.size >= limit) break
            }
        }
        Log.i("DetailsVM", "suggestions série : recommandations ${recs.size}, similaires ${similar.size} -> ${out.size} dans la playlist")
        return out
    }

    // ── Casting ────────────────────────────────────────────────────────────────

    /** Convertit un membre du casting TMDb en [PersonUi] ; null sans nom. L'id n'est gardé
     *  que s'il est positif. */
    private fun TmdbCastMember.toPersonUi(): PersonUi? {
        val n = name?.takeIf { it.isNotBlank() } ?: return null
        return PersonUi(
            name = n,
            character = character?.takeIf { it.isNotBlank() },
            profile = profilePath?.takeIf { it.isNotBlank() }?.let { "https://image.tmdb.org/t/p/w185$it" },
            personId = id.takeIf { it > 0 },
        )
    }

    /** Année entre parenthèses du titre brut (la dernière s'il y en a plusieurs),
     *  ex. `Title (2022)`. */
    private fun anneeDuTitre(nom: String): Int? =
        ANNEE_ENTRE_PARENTHESES.findAll(nom).lastOrNull()?.groupValues?.getOrNull(1)?.toIntOrNull()

    private fun extractYear(input: String): Int? = TitleCleaner.extractYear(input)

    /** Année de la fiche : celle du titre brut, sinon celle de la date de sortie fournie
     *  (ou, à défaut, du nom). */
    private fun anneeFiche(item: PlaylistItem): Int? =
        anneeDuTitre(item.name) ?: extractYear(item.releaseDate ?: item.name)

    /** Copie de la fiche sans les métadonnées du fournisseur. */
    private fun PlaylistItem.sansMetadonneesFournisseur() = copy(
        cast = null,
        director = null,
        genre = null,
        plot = null,
        duration = null,
        rating = null,
    )

    /** Vrai quand l'année entre parenthèses du nom et celle de la date du fournisseur
     *  diffèrent de plus d'un an. */
    private fun metadonneesContredites(nom: String, dateFournisseur: String?): Boolean {
        val anneeAffichee = anneeDuTitre(nom) ?: return false
        val anneeFournisseur = dateFournisseur?.let { extractYear(it) } ?: return false
        // For example, "Title (2022)" with the date "2020-01-01" differs by 2 and returns true,
        // while "2021-…" returns false. A missing year on either side always returns false.
        return abs(anneeAffichee - anneeFournisseur) > 1
    }

    /** Titre d'affichage nettoyé par [TitleCleaner]. */
    private fun cleanDisplayTitle(input: String): String {
        return TitleCleaner.cleanDisplayTitle(input)
    }

    fun resetDownloadStatus() {
        _downloadStatus.value = null
    }

    /** Lance le téléchargement dans le viewModelScope. */
    fun download(episode: EpisodeUi? = null) {
        // The job is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            downloadEpisode(episode)
        }
    }

    private data class TmdbNeeds(val fullDetails: Boolean, val ratingCastSimilar: Boolean) {
        val needsAnyTmdb: Boolean get() = fullDetails || ratingCastSimilar
    }

    /** Le même titre dans un autre profil. */
    data class CrossProfileAlternate(val item: PlaylistItem, val profileName: String, val profileId: String)

    private companion object {
        /** Année entre parenthèses, p. ex. `(2022)`. */
        val ANNEE_ENTRE_PARENTHESES = Regex("""\(((?:19|20)\d{2})\)""")
    }
}

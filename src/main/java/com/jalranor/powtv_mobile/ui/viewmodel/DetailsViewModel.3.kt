package com.jalranor.powtv_mobile.ui.viewmodel

import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.ViewModel
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.model.TmdbMovie
import com.jalranor.powtv_mobile.data.model.TmdbVideo
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.TmdbRepository
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.util.AdultCategories
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class DetailsViewModel(
    private val repository: PlaylistRepository,
    private val sessionRepository: SessionRepository,
    private val tmdbRepository: TmdbRepository,
    private val settingsRepository: SettingsRepository,
    private val localId: Int?,
) : ViewModel() {

    private val _item = MutableStateFlow<PlaylistItem?>(null)
    val item: StateFlow<PlaylistItem?> = _item.asStateFlow()

    // Nombre maximal de candidats TMDB cherchés dans la playlist.
    private val MAX_CANDIDATS = 8

    /**
     * Choisit la clé YouTube de la bande-annonce :
     *  - on ne garde QUE les vidéos YouTube ;
     *  - tri par langue (selon la langue de l'app), puis type, vidéo officielle et date de publication.
     * Retourne null si aucune bande-annonce YouTube exploitable.
     */
    private fun choisirBandeAnnonce(videos: List<TmdbVideo>?): String? {
        val exploitables = (videos ?: emptyList())
            .filter { it.site == "YouTube" }
        // getAppLang only returns "FR" or "EN", so this becomes "fr" or "en".
        val langApp = getAppLang().substringBefore('-').lowercase()
        val triees = exploitables
            .sortedWith(
                compareByDescending<TmdbVideo> { rangLangue(it.iso639_1, langApp) }
                    .thenByDescending { scoreVideo(it.type) }
                    .thenByDescending { it.official == true }
                    .thenByDescending { it.publishedAt ?: "" }
            )
        return triees.firstOrNull()?.key
    }

    // Langue de l'app ("FR" ou "EN") : première langue choisie dans l'app, sinon celle du système.
    internal fun getAppLang(): String {
        val locales = AppCompatDelegate.getApplicationLocales()
        val langue = if (!locales.isEmpty) {
            locales[0]?.language
        } else {
            LocaleListCompat.getDefault()[0]?.language
        }
        // Any language other than French, including none at all, maps to "EN".
        return if (langue.equals("fr", ignoreCase = true)) "FR" else "EN"
    }

    /**
     * Entrelace deux listes (une de chaque) sans doublons, par position : a0,b0,a1,b1,…
     * Déduplique via l'identité fournie par [id].
     */
    private fun <T> entremeler(a: List<T>, b: List<T>, id: (T) -> Int): List<T> {
        val vus = HashSet<Int>()
        val sortie = ArrayList<T>(a.size + b.size)
        val longueur = maxOf(a.size, b.size)
        for (i in 0 until longueur) {
            // At the same index, the element from a goes first. When an id repeats, the earlier
            // occurrence is kept.
            a.getOrNull(i)?.let { if (vus.add(id(it))) sortie += it }
            b.getOrNull(i)?.let { if (vus.add(id(it))) sortie += it }
        }
        return sortie
    }

    /** Catégories verrouillées pour ce type et le profil actif, à exclure des suggestions (vide en cas d'erreur). */
    private suspend fun exclusSuggestions(type: StreamType): Set<String> {
        // If the profile cannot be read, lockedCategories is called with a null profile id.
        val profileId = runCatching { sessionRepository.getActiveProfile().first()?.id }.getOrNull()
        return runCatching { settingsRepository.lockedCategories(type, profileId).first() }
            .getOrElse { emptySet() }
    }

    /** Un candidat est-il affichable en vignette (pas déjà retenu, ≠ courant, catégorie ni verrouillée ni adulte, pas « [X] ») ? */
    private fun suggestionPermise(
        match: PlaylistItem,
        verrouillees: Set<String>,
        vus: Set<Int>,
    ): Boolean {
        if (match.localId in vus) return false
        // The constructor localId is also checked because _item may still be null here.
        if (match.localId == _item.value?.localId || match.localId == localId) return false
        val cat = match.groupTitle
        if (cat != null && (cat in verrouillees || AdultCategories.isAdult(cat))) return false
        if (match.name.startsWith("[X]")) return false
        return true
    }

    /** Résout chaque film TMDB en carte cliquable (saga d'abord, puis recommandations entrelacées avec les similaires). */
    private suspend fun buildSimilarMatchesMovies(
        movieId: Int,
        similar: List<TmdbMovie>,
        limit: Int,
    ): List<SimilarUi> {
        val detail = tmdbRepository.getSuggestionsFilm(movieId).getOrNull()
        val saga = detail?.saga ?: emptyList()
        // Passing an empty second list only drops repeated saga ids. Saga films then come before
        // the interleaved recommendations and similar films, so they take the first candidate
        // slots.
        val ordonne = entremeler(saga, emptyList()) { m -> m.id } +
            entremeler(detail?.recommandations ?: emptyList(), similar) { m -> m.id }

        val exclus = exclusSuggestions(StreamType.MOVIE)
        val sagaIds = saga.map { it.id }.toHashSet()
        val similaires = ArrayList<SimilarUi>(limit)
        val matchedLocalIds = HashSet<Int>()
        // Sans doublon ni le film affiché, plafonné à MAX_CANDIDATS recherches dans la playlist.
        val candidats = ordonne.distinctBy { m -> m.id }
            .filter { it.id != movieId }
            .take(MAX_CANDIDATS)
        for (m in candidats) {
            // A film without a title is skipped but still uses one of the MAX_CANDIDATS slots,
            // because the cap is applied before this check.
            val titre = m.title?.takeIf { it.isNotBlank() } ?: continue
            // For example, "2010-07-16" gives 2010. A date shorter than four digits or not numeric
            // gives null.
            val annee = m.releaseDate?.take(4)?.toIntOrNull()
            val item = repository.findBestMatchByAnyTitle(
                StreamType.MOVIE, listOfNotNull(titre, m.originalTitle), getAppLang(), annee,
                tmdbId = m.id, strict = true,
            ) ?: continue
            // matchedLocalIds stops two TMDB films that resolve to the same playlist entry from
            // producing two cards.
            if (!suggestionPermise(item, exclus, matchedLocalIds)) continue
            matchedLocalIds.add(item.localId)
            val poster = m.posterPath?.takeIf { it.isNotBlank() }
                ?.let { "https://image.tmdb.org/t/p/w500$it" }
            val backdrop = m.backdropPath?.takeIf { it.isNotBlank() }
                ?.let { "https://image.tmdb.org/t/p/w1280$it" }
            val note = m.voteAverage?.takeIf { it > 0.0 }
            similaires.add(SimilarUi(item.localId, item.streamType, titre, poster, backdrop, annee, note, sagaIds.contains(m.id)))
            // At most MAX_CANDIDATS lookups are made even if limit is never reached.
            if (similaires.size >= limit) break
        }
        Log.i("DetailsVM", "suggestions film : saga ${saga.size}, " +
            "recommandations ${detail?.recommandations?.size ?: 0}, similaires ${similar.size}" +
            " -> ${similaires.size} dans la playlist")
        return similaires
    }
}

package com.jalranor.powtv_mobile.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.model.languePreferee
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.TmdbRepository
import com.jalranor.powtv_mobile.data.search.MoteurDeRecherche
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.util.AdultCategories
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn

/**
 * Écran de recherche.
 *
 * Flow :
 * 1. L'utilisateur tape du texte (debounceé 150ms)
 * 2. [performSearch] appelle [MoteurDeRecherche.rechercher]
 * 3. [searchResults] émet les PlaylistItems sous forme d'état UI
 * 4. [sections] répartit localement [searchResults] par type
 */
@HiltViewModel
class SearchViewModel @Inject constructor(
    private val repository: PlaylistRepository,
    internal val settingsRepository: SettingsRepository,
    private val sessionRepository: SessionRepository,
    internal val moteur: MoteurDeRecherche,
    private val tmdbRepository: TmdbRepository,
    @ApplicationContext private val context: Context
) : ViewModel() {

    private var searchJob: Job? = null

    // ── État ──────────────────────────────────────────────────────────────────

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _searchResults = MutableStateFlow<List<PlaylistItem>>(emptyList())
    val searchResults: StateFlow<List<PlaylistItem>> = _searchResults.asStateFlow()

    /** Correction orthographique à proposer (null si la requête semble correcte). */
    private val _correction = MutableStateFlow<String?>(null)
    val correction: StateFlow<String?> = _correction.asStateFlow()

    // null = tous les types
    private val _selectedFilter = MutableStateFlow<StreamType?>(null)
    val selectedFilter: StateFlow<StreamType?> = _selectedFilter.asStateFlow()

    /**
     * Catégories à masquer des résultats, recalculées à chaque changement de
     * profil actif.
     */
    private val allHiddenCategories: StateFlow<Set<String>> =
        sessionRepository.activeProfile
            .distinctUntilChanged { a, b -> a?.id == b?.id }
            .flatMapLatest { profile ->
                combine(StreamType.values().map { settingsRepository.hiddenCategories(it, profile?.id.orEmpty()) } +
                    com.jalranor.powtv_mobile.data.notifications.SessionNotifier.hiddenToday) { it.flatMap { s -> s }.toSet() }
            }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    // ── Recherches récentes ───────────────────────────────────────────────────
    // Persistées, propres au profil actif, max 10.
    private val prefs = context.getSharedPreferences("recherche", Context.MODE_PRIVATE)

    private val _recentes = MutableStateFlow<List<String>>(emptyList())
    /** 10 dernières recherches (la plus récente en tête). */
    val recentes: StateFlow<List<String>> = _recentes.asStateFlow()

    private suspend fun cleRecentes(): String {
        // With no active profile the key is "recentes_", shared by every session without a
        // profile.
        val profileId = sessionRepository.activeProfile.first()?.id ?: ""
        return "recentes_$profileId"
    }

    /**
     * Mémorise [texte] dans les recherches récentes : dédupliqué
     * (case-insensitive, on garde la version la plus récente), mis en tête,
     * plafonné à 10. Ne fait rien si la requête est trop courte.
     */
    fun memoriserRecherche(texte: String = _searchQuery.value) {
        val q = texte.trim()
        if (q.length < 2) return
        // Example: recent ["Matrix", "dune"] and q "Dune" give ["Dune", "Matrix"]; the new casing
        // replaces the old entry.
        val liste = (listOf(q) + _recentes.value.filterNot { it.equals(q, ignoreCase = true) }).take(10)
        _recentes.value = liste
        viewModelScope.launch {
            prefs.edit().putString(cleRecentes(), liste.joinToString(SEPARATEUR)).apply()
        }
    }

    fun supprimerRecente(texte: String) {
        // Removes only exact, case-sensitive matches of texte, unlike the dedup in
        // memoriserRecherche.
        val liste = _recentes.value.filterNot { it == texte }
        _recentes.value = liste
        viewModelScope.launch {
            prefs.edit().putString(cleRecentes(), liste.joinToString(SEPARATEUR)).apply()
        }
    }

    fun effacerRecentes() {
        _recentes.value = emptyList()
        // Removes the key instead of storing an empty string; reloading then yields an empty list.
        viewModelScope.launch { prefs.edit().remove(cleRecentes()).apply() }
    }

    // ── Populaires (tendances TMDB rapprochées de la playlist) ────────────────
    //
    // = films/séries du moment selon TMDB, vers lesquels on matche un VRAI
    // item de la playlist : la tendance qu'on peut réellement regarder.

    private val _populaires = MutableStateFlow<List<PlaylistItem>>(emptyList())
    /** Jusqu'à 20 items de la playlist parmi les tendances du moment. */
    val populaires: StateFlow<List<PlaylistItem>> = _populaires.asStateFlow()

    private suspend fun chargerPopulaires() {
        val profileId = sessionRepository.activeProfile.first()?.id
        val langue = languePreferee()
        // Ordre de tendance préservé ; on garde les plus en vue, en alternant films/séries.
        val films = (tmdbRepository.getTrendingMovies().getOrNull() ?: emptyList()).take(20)
        val series = (tmdbRepository.getTrendingTv().getOrNull() ?: emptyList()).take(20)
        val matches = mutableListOf<PlaylistItem>()
        // Rapprochement par titre (et titre original) + année de sortie, pour
        // retrouver l'item correspondant de la playlist.
        for (i in 0 until maxOf(films.size, series.size)) {
            films.getOrNull(i)?.let { m ->
                m.title?.takeIf { it.isNotBlank() }?.let { t ->
                    runCatching {
                        repository.findBestMatchByAnyTitle(
                            StreamType.MOVIE, listOfNotNull(t, m.originalTitle),
                            langue,
                            year = m.releaseDate?.take(4)?.toIntOrNull(),
                            profileId = profileId, tmdbId = m.id, true
                        )
                    }.getOrNull()?.let(matches::add)
                }
            }
            series.getOrNull(i)?.let { t ->
                t.name?.takeIf { it.isNotBlank() }?.let { name ->
                    runCatching {
                        repository.findBestMatchByAnyTitle(
                            StreamType.SERIES, listOfNotNull(name, t.originalName),
                            langue,
                            year = t.firstAirDate?.take(4)?.toIntOrNull(),
                            profileId = profileId, tmdbId = t.id, true
                        )
                    }.getOrNull()?.let(matches::add)
                }
            }
        }
        val hidden = allHiddenCategories.value
        _populaires.value = matches
            .filterNot { item -> item.groupTitle?.takeIf { it.isNotBlank() }?.let { it.trim() in hidden } == true }
            .filterNot { AdultCategories.isAdult(it.groupTitle) || it.name.startsWith("[X]") }
            .distinctBy { it.localId }
            .take(20)
    }

    /**
     * Résultats répartis en sections (onglet Tout) : le tout premier résultat (le
     * mieux classé) est la « Meilleure correspondance », puis une section par type
     * (Chaînes, Films, Séries).
     */
    data class Sections(
        val meilleur: PlaylistItem?,
        val chaines: List<PlaylistItem>,
        val films: List<PlaylistItem>,
        val series: List<PlaylistItem>
    )

    val sections: StateFlow<Sections> = _searchResults
        .map { resultats ->
            val meilleur = resultats.firstOrNull()
            // The best match is left out of the type lists, so it never appears twice in the Tout
            // tab.
            val reste = resultats.drop(1)
            Sections(
                meilleur = meilleur,
                chaines = reste.filter { it.streamType == StreamType.LIVE },
                films = reste.filter { it.streamType == StreamType.MOVIE },
                series = reste.filter { it.streamType == StreamType.SERIES }
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), Sections(null, emptyList(), emptyList(), emptyList()))

    // ── Initialisation ────────────────────────────────────────────────────────

    init {
        // Déclenche la recherche à chaque frappe (debounce 150ms)
        _searchQuery
            .debounce(150)
            .distinctUntilChanged()
            .onEach { query -> performSearch(query, _selectedFilter.value) }
            .launchIn(viewModelScope)

        // Charge les recherches récentes du profil actif
        viewModelScope.launch {
            // A missing key yields an empty list; blank pieces left by splitting are dropped.
            _recentes.value =
                prefs.getString(cleRecentes(), null)?.split(SEPARATEUR)?.filter { it.isNotBlank() } ?: emptyList()
        }

        // Charge les tendances TMDB rapprochées (écran d'accueil de la recherche)
        viewModelScope.launch { chargerPopulaires() }

        // Prépare le moteur et relance la recherche en cours si l'index change
        // → les résultats suivent toujours la source.
        moteur.preparer()
        // drop(1) skips the first emitted index version; only later changes rerun the current
        // query, and the debounced collector already covers the initial search.
        moteur.versionIndex
            .drop(1)
            .onEach { if (_searchQuery.value.isNotBlank()) performSearch(_searchQuery.value, _selectedFilter.value) }
            .launchIn(viewModelScope)
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    fun onSearchQueryChanged(query: String) {
        _searchQuery.value = query
    }

    fun onFilterSelected(filter: StreamType?) {
        _selectedFilter.value = filter
        // A filter change searches at once, bypassing the debounce; the query collector reads the
        // filter's current value when it fires.
        performSearch(_searchQuery.value, filter)
    }

    // ── Recherche ─────────────────────────────────────────────────────────────

    private fun performSearch(query: String, filter: StreamType?) {
        // Cancels the previous search first, so a slower earlier query can never overwrite the
        // results of a newer one.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // A blank query clears both the results and the correction without calling the engine.
            if (query.isBlank()) {
                _searchResults.value = emptyList()
                _correction.value = null
                return@launch
            }
            // Exclut les catégories masquées.
            val masquees = allHiddenCategories.value.map { it.trim() }.toSet()
            val resultat = moteur.rechercher(query, filter, masquees)
            _searchResults.value = resultat.items
            _correction.value = resultat.correction
        }
    }

    private companion object {
        /**
         * Multi-character separator used to join the recent searches into one preference string
         * and to split them on reload.
         */
        const val SEPARATEUR = "|~|"
    }
}

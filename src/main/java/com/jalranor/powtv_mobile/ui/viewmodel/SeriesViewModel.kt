/*
 * Serves the Series tab: the category list, the selected category, its sorted items, a loading
 * flag and per-series playback progress, all built through one CatalogueGrille. The init pipeline
 * recomputes the provider categories whenever the active profile, its hidden categories, the
 * import state or the Trakt connection changes. It records them in _rawSeries and passes
 * (excluded, all, version) to HiddenCategoriesCollector, which can reach the internal fields.
 * loadSeries cancels the previous load and reads seriesContentCache, which is filled on demand and
 * by warmUpAllCategories, except for the categories in DYNAMIQUES.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.data.trakt.TraktRepository
import com.jalranor.powtv_mobile.ui.viewmodel.CatalogueGrille.Companion.FAVORIS
import com.jalranor.powtv_mobile.ui.viewmodel.CatalogueGrille.Companion.REPRENDRE
import com.jalranor.powtv_mobile.ui.viewmodel.CatalogueGrille.Companion.TOUT
import com.jalranor.powtv_mobile.ui.viewmodel.CatalogueGrille.Companion.TRAKT_HISTORIQUE
import com.jalranor.powtv_mobile.ui.viewmodel.CatalogueGrille.Companion.TRAKT_LISTE
import com.jalranor.powtv_mobile.util.AdultCategories
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.withIndex
import kotlinx.coroutines.launch

/**
 * Onglet Séries : comme les films, avec un cache du contenu par catégorie, préchauffé en
 * arrière-plan ; les catégories masquées passent par [HiddenCategoriesCollector].
 */
@HiltViewModel
class SeriesViewModel @Inject constructor(
    repository: PlaylistRepository,
    settingsRepository: SettingsRepository,
    sessionRepository: SessionRepository,
    playbackRepository: PlaybackRepository,
    private val traktRepository: TraktRepository,
    app: Application,
) : ViewModel() {
    /** Catégorie du fournisseur telle que la liste des catégories la lit. */
    internal data class CategorieSerie(val categoryId: String, val categoryName: String?, val isHidden: Boolean)

    /**
     * Single catalogue helper for the SERIES stream type; loading, category lists and sorting all
     * go through it.
     */
    private val catalogue = CatalogueGrille(StreamType.SERIES, repository, settingsRepository, playbackRepository, traktRepository)

    /**
     * Nothing in this class writes it; internal visibility lets other code in the module publish
     * the list.
     */
    internal val _categories = MutableStateFlow<List<String>>(emptyList())
    val categories: StateFlow<List<String>> = _categories.asStateFlow()

    internal val _selectedCategory = MutableStateFlow(TOUT)
    val selectedCategory: StateFlow<String> = _selectedCategory.asStateFlow()

    private val _series = MutableStateFlow<List<PlaylistItem>>(emptyList())
    val series: StateFlow<List<PlaylistItem>> = _series.asStateFlow()

    /**
     * Read when a load publishes its result, so a sort chosen during a load still applies to that
     * result.
     */
    private val _sortOrder = MutableStateFlow(CatalogueGrille.PAR_DATE)
    val sortOrder: StateFlow<String> = _sortOrder.asStateFlow()

    /**
     * Starts true so the screen shows loading before the first loadSeries finishes.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /** Avancement (0..1) du dernier épisode lu de chaque série, par localId. */
    val playbackProgress: StateFlow<Map<Int, Float>> = playbackRepository.recents
        .map(CatalogueGrille::progression)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    internal val _hiddenCategories = MutableStateFlow<Set<String>>(emptySet())
    internal val _rawSeries = MutableStateFlow<List<CategorieSerie>>(emptyList())
    /**
     * Maps a category id to its loaded items and is keyed by category alone; a concurrent map
     * because the load and warm-up coroutines both write it.
     */
    internal val seriesContentCache = ConcurrentHashMap<String, List<PlaylistItem>>()
    /**
     * Replaced by each warmUpAllCategories call; the previous job is not cancelled here.
     */
    internal var warmUpJob: Job? = null

    /**
     * Set by the init pipeline; loads and warm-ups read it once, when they start.
     */
    private var profileId: String? = null
    private var chargement: Job? = null
    /**
     * Category to (index, offset), kept in memory for the life of the view model only.
     */
    private val positions = HashMap<String, Pair<Int, Int>>()

    init {
        // (masquées, catégories du fournisseur, n° de version) à chaque changement de profil, de
        // catégories masquées, de compte Trakt et au début comme à la fin de chaque import.
        viewModelScope.launch {
            // Mapping to the id with distinctUntilChanged restarts the pipeline only when the
            // profile id changes, and flatMapLatest drops the previous profile's combine.
            // withIndex numbers the isImporting emissions, so the version goes 0, 1, 2 as the
            // import state changes. The Trakt value is ignored and only forces a recomputation.
            sessionRepository.activeProfile.map { it?.id }.distinctUntilChanged()
                .flatMapLatest { pid ->
                    if (pid == null) flowOf(Triple(null, emptySet(), 0))
                    else combine(catalogue.masquees(pid), repository.isImporting.withIndex(), traktRepository.connected) { m, fin, _ ->
                        Triple(pid, m, fin.index)
                    }
                }
                .map { (pid, m, version) ->
                    profileId = pid
                    // With no profile there are no categories, and the excluded set is the empty
                    // set from the flowOf branch; otherwise catalogue.categories returns the (all,
                    // excluded) pair.
                    val (toutes, exclues) = if (pid == null) emptyList<String>() to m else catalogue.categories(pid, m)
                    // Masquée pour de bon : une catégorie adulte ; celles que l'on masque peuvent revenir.
                    _rawSeries.value = toutes.map { CategorieSerie(it, it, AdultCategories.isAdult(it)) }
                    Triple(exclues, toutes, version)
                }
                .collect(HiddenCategoriesCollector(this@SeriesViewModel))
        }
    }

    /**
     * Takes only the first emission, suspending until the source emits once.
     */
    internal suspend fun <T, R> collectAll(source: Flow<List<T>>, transform: (List<T>) -> R): R = transform(source.first())

    internal fun traktCategories(): List<String> = catalogue.categoriesTrakt()

    /**
     * The selection is set before loading, so later saveScrollPositionImmediate calls record under
     * the new category.
     */
    fun selectCategory(category: String, isTrakt: Boolean) {
        _selectedCategory.value = category
        loadSeries(category, _hiddenCategories.value, isTrakt)
    }

    fun setSortOrder(order: String) {
        _sortOrder.value = order
        // Re-sorts the list already shown, without reloading it.
        _series.value = CatalogueGrille.trier(_series.value, _selectedCategory.value, order)
    }

    fun getSavedScrollPosition(category: String): Pair<Int, Int>? = positions[category]

    /**
     * Recorded under the category selected at the moment of the call.
     */
    fun saveScrollPositionImmediate(index: Int, offset: Int) {
        positions[_selectedCategory.value] = index to offset
    }

    /** Publie la catégorie, depuis le cache quand elle y est ; une catégorie Trakt relit d'abord le compte. */
    internal fun loadSeries(category: String, hidden: Set<String>, syncTrakt: Boolean = false) {
        // Only one load runs at a time: cancelling the previous one keeps an older, slower
        // category from replacing the newer list.
        chargement?.cancel()
        // The profile is captured before launch, so a profile change during the load does not
        // change what is loaded.
        val pid = profileId
        chargement = viewModelScope.launch {
            _isLoading.value = true
            if (syncTrakt) traktRepository.sync()
            // No profile gives an empty list; a cache hit skips charger; a miss is stored in the
            // cache unless the category is in DYNAMIQUES.
            val items = if (pid == null) emptyList()
            else seriesContentCache[category] ?: catalogue.charger(pid, category, hidden)
                .also { if (category !in DYNAMIQUES) seriesContentCache[category] = it }
            // Throws if this load was cancelled while charger ran, so it neither publishes nor
            // clears isLoading; the newer load owns both.
            ensureActive()
            _series.value = CatalogueGrille.trier(items, category, _sortOrder.value)
            _isLoading.value = false
        }
    }

    /** Charge en arrière-plan les catégories du fournisseur pas encore en cache. */
    internal fun warmUpAllCategories(categories: List<String>) {
        // Without a profile, nothing is warmed.
        val pid = profileId ?: return
        // The hidden set is taken at call time and used for every category in this run.
        val hidden = _hiddenCategories.value
        warmUpJob = viewModelScope.launch {
            for (c in categories) {
                // Categories load one after another; TOUT, the dynamic categories and those
                // already cached are skipped.
                if (c != TOUT && c !in DYNAMIQUES && !seriesContentCache.containsKey(c)) seriesContentCache[c] = catalogue.charger(pid, c, hidden)
            }
        }
    }

    private companion object {
        /** Contenu qui change au fil de l'usage : jamais mis en cache. */
        val DYNAMIQUES = setOf(REPRENDRE, FAVORIS, TRAKT_HISTORIQUE, TRAKT_LISTE)
    }
}

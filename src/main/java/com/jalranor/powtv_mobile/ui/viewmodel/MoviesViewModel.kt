/*
 * Drives the movies tab. A collector started in init rebuilds the category list whenever the
 * active profile, its hidden categories, the import flag or the Trakt connection changes, and then
 * reloads the grid through charger. CatalogueGrille does the loading and sorting, and the result
 * lands in movies, sorted by the current sort order. Scroll positions and prefetched poster URLs
 * are kept in memory for as long as the view model lives.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import coil.imageLoader
import coil.request.ImageRequest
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
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Onglet Films : catégories (pseudo-catégories d'abord, puis celles du fournisseur moins les
 * masquées), grille triée de la catégorie choisie, avancement de lecture et position de
 * défilement mémorisée par catégorie.
 */
@HiltViewModel
class MoviesViewModel @Inject constructor(
    repository: PlaylistRepository,
    settingsRepository: SettingsRepository,
    sessionRepository: SessionRepository,
    playbackRepository: PlaybackRepository,
    private val traktRepository: TraktRepository,
    private val app: Application,
) : ViewModel() {
    private val catalogue = CatalogueGrille(StreamType.MOVIE, repository, settingsRepository, playbackRepository, traktRepository)

    private val _categories = MutableStateFlow<List<String>>(emptyList())
    val categories: StateFlow<List<String>> = _categories.asStateFlow()

    private val _selectedCategory = MutableStateFlow(TOUT)
    val selectedCategory: StateFlow<String> = _selectedCategory.asStateFlow()

    private val _movies = MutableStateFlow<List<PlaylistItem>>(emptyList())
    val movies: StateFlow<List<PlaylistItem>> = _movies.asStateFlow()

    private val _sortOrder = MutableStateFlow(CatalogueGrille.PAR_DATE)
    val sortOrder: StateFlow<String> = _sortOrder.asStateFlow()

    /**
     * Starts true so the screen shows loading until the first charger finishes; each later load
     * sets it true again.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /** Avancement (0..1) des films entamés, par localId. */
    val playbackProgress: StateFlow<Map<Int, Float>> = playbackRepository.recents
        .map(CatalogueGrille::progression)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    /** Lancé par une affiche juste avant d'ouvrir son film (transition visuelle), s'il est posé. */
    var beginVisualTransition: (() -> Unit)? = null

    /**
     * Set by the init collector before it calls charger; charger does nothing while it is null.
     */
    private var profileId: String? = null
    private var masquees: Set<String> = emptySet()
    /**
     * The current load; each charger call cancels it so that only the latest category's result is
     * published.
     */
    private var chargement: Job? = null
    /**
     * Scroll position per category as (index, offset), kept only in memory.
     */
    private val positions = HashMap<String, Pair<Int, Int>>()
    /**
     * Poster URLs already queued for prefetch, so each one is requested at most once.
     */
    private val prechargees = HashSet<String>()

    init {
        // Catégories rebâties au changement de profil, de catégories masquées, de compte Trakt
        // et au début comme à la fin de chaque import.
        viewModelScope.launch {
            // The import flag and the Trakt connection values are ignored and only trigger a
            // rebuild. flatMapLatest drops the previous profile's combine when the id changes, and
            // a null profile emits a single null.
            sessionRepository.activeProfile.map { it?.id }.distinctUntilChanged()
                .flatMapLatest { pid ->
                    if (pid == null) flowOf(null)
                    else combine(catalogue.masquees(pid), repository.isImporting, traktRepository.connected) { m, _, _ -> pid to m }
                }
                .collect { etat ->
                    val (pid, m) = etat ?: (null to emptySet())
                    val (toutes, exclues) = if (pid == null) emptyList<String>() to m else catalogue.categories(pid, m)
                    // profileId and masquees must be set before charger, which reads both.
                    profileId = pid
                    masquees = exclues
                    // With no provider categories the list is empty, with no pseudo-categories
                    // either; otherwise the order is REPRENDRE, FAVORIS, the Trakt categories,
                    // TOUT, then the provider categories that are not excluded.
                    _categories.value = if (toutes.isEmpty()) emptyList()
                    else listOf(REPRENDRE, FAVORIS) + catalogue.categoriesTrakt() + TOUT + toutes.filter { it !in exclues }
                    // A selection that has disappeared, such as a newly hidden category, falls
                    // back to TOUT.
                    if (_selectedCategory.value !in _categories.value) _selectedCategory.value = TOUT
                    // Rebuilds never sync Trakt first.
                    charger(false)
                }
        }
    }

    /**
     * With isTrakt true, the load syncs the Trakt account before reading the category.
     */
    fun selectCategory(category: String, isTrakt: Boolean) {
        _selectedCategory.value = category
        charger(isTrakt)
    }

    fun setSortOrder(order: String) {
        _sortOrder.value = order
        // Re-sorts the current list without reloading. A load still running reads the sort order
        // only when it finishes, so it applies the new order as well.
        _movies.value = CatalogueGrille.trier(_movies.value, _selectedCategory.value, order)
    }

    /**
     * Null when that category never saved a position.
     */
    fun getSavedScrollPosition(category: String): Pair<Int, Int>? = positions[category]

    fun saveScrollPosition(category: String, index: Int, offset: Int) {
        positions[category] = index to offset
    }

    /** Met en cache les affiches qui suivent la première visible, une seule fois chacune. */
    fun prefetchImages(movies: List<PlaylistItem>, firstVisibleIndex: Int) {
        // A negative index is clamped to 0, and firstVisibleIndex 10 covers items 10 to 33. Null
        // or blank logo URLs are skipped, and HashSet.add returns false for URLs already queued.
        movies.drop(firstVisibleIndex.coerceAtLeast(0)).take(PRECHARGEMENT)
            .mapNotNull { it.logoUrl?.takeIf(String::isNotBlank) }
            .filter { prechargees.add(it) }
            .forEach { app.imageLoader.enqueue(ImageRequest.Builder(app).data(it).build()) }
    }

    // Une catégorie Trakt relit d'abord le compte (historique et liste à jour).
    private fun charger(syncTrakt: Boolean) {
        val pid = profileId ?: return
        // Read before launching so the load is for the category selected at the moment of the
        // call.
        val categorie = _selectedCategory.value
        chargement?.cancel()
        chargement = viewModelScope.launch {
            _isLoading.value = true
            if (syncTrakt) traktRepository.sync()
            val items = catalogue.charger(pid, categorie, masquees)
            // Keeps a load that was cancelled while catalogue.charger ran from overwriting a newer
            // result.
            ensureActive()
            _movies.value = CatalogueGrille.trier(items, categorie, _sortOrder.value)
            _isLoading.value = false
        }
    }

    private companion object {
        /**
         * Number of posters prefetched, counting from the first visible one.
         */
        const val PRECHARGEMENT = 24
    }
}

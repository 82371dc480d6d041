/*
 * Builds the TV movie browser: a fixed-width category list on the left and, on the right, a header
 * with a sort dropdown above a four-column poster grid. State flows from the MoviesViewModel flows
 * into the layout, and user choices go back through selectCategory, setSortOrder and
 * saveScrollPosition. D-pad movement between the three regions is wired by hand with
 * FocusRequesters and preview key handlers, because the sort popup never takes focus and the list
 * and grid need explicit hand-offs. Several effects keep per-category scroll positions, prefetch
 * images around the first visible card and, after returning from a movie, move focus back to the
 * card that was opened.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.MoviesViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ═══════════════════════════════════════════════════════════════════════════════
// PALETTE
// ═══════════════════════════════════════════════════════════════════════════════

private val AccentRed    = Color(0xFFE50914)
/**
 * Text colours for the sort button and dropdown: primary for focused or button text, secondary for
 * unselected options, muted for the caption under the header.
 */
private val TextPrimary    = Color(0xFFFFFFFF)
private val TextSecondary  = Color(0xFFB3B3B3)
private val TextMuted      = Color(0xFF555565)
/**
 * Low-alpha white used only as the dropdown's outline.
 */
private val SurfaceBorder  = Color(0x33FFFFFF)   // bordure subtile

/**
 * These exact strings are the sort keys. They are what setSortOrder receives and what sortOrder is
 * compared with, and their list order is the menu order that sortFocusedIndex indexes, from 0 to
 * 2.
 */
private val SORT_OPTIONS = listOf("Date d'ajout", "Nom", "Note")

/**
 * Maps a sort key to its localized label. A key outside SORT_OPTIONS is shown unchanged, so an
 * unexpected sortOrder value still renders.
 */
@Composable
fun translateSortOption(option: String): String = when (option) {
    "Date d'ajout" -> stringResource(R.string.date_added)
    "Nom"          -> stringResource(R.string.name)
    "Note"         -> stringResource(R.string.rating)
    else           -> option
}

/**
 * Maps the category keys this screen knows to localized labels. Any other category name is
 * displayed as it is.
 */
@Composable
fun translateCategoryTv(category: String): String = when (category) {
    "All"                -> stringResource(R.string.search_all)
    "Favoris"            -> stringResource(R.string.favorites)
    "Liste Personnel"    -> stringResource(R.string.personal_list)
    "Trakt historique"   -> stringResource(R.string.trakt_history)
    "Trakt liste"        -> stringResource(R.string.trakt_my_list)
    "Récemment regardé"  -> stringResource(R.string.recently_watched)
    "Reprendre"          -> stringResource(R.string.resume)
    else                 -> category
}

/**
 * onOpenMovie receives the movie's localId when a card is clicked. By then the grid's scroll
 * position has been saved and the clicked index has been recorded.
 */
@Composable
fun TvMoviesScreen(
    onOpenMovie: (Int) -> Unit,
    viewModel: MoviesViewModel = hiltViewModel()
) {
    // Each collectAsState turns a view-model flow into state. Any emission recomposes the screen
    // and restarts the effects below that are keyed on it.
    val categories       by viewModel.categories.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    val rawMovies        by viewModel.movies.collectAsState()
    // Dédoublonnage : garantit l'unicité par localId
    val movies = remember(rawMovies) { rawMovies.distinctBy { it.localId } }
    val playbackProgress by viewModel.playbackProgress.collectAsState()
    val sortOrder        by viewModel.sortOrder.collectAsState()
    // The lazy states and focus requesters are created before the empty-categories early return.
    // They are therefore kept while categories load and are ready when the layout first appears.
    val gridState        = rememberLazyGridState()
    val listState        = rememberLazyListState()
    // Focus requests and list scrolls launched from key handlers run in this scope. They are
    // cancelled when the screen leaves composition.
    val coroutineScope   = androidx.compose.runtime.rememberCoroutineScope()
    // gridFocusRequester goes on the first visible grid card, sortButtonFocusRequester on the sort
    // button, and listFocusRequester on the selected category card; the key handlers jump between
    // regions through them.
    val gridFocusRequester       = remember { FocusRequester() }
    val sortButtonFocusRequester = remember { FocusRequester() }
    val listFocusRequester = remember { FocusRequester() }

    // ─── Focus : catégorie sélectionnée ────────────────────────────────────────
    val focusSelectedCategory: () -> Unit = {
        coroutineScope.launch {
            // Proceeds only when the selected category's index is within the list's item count.
            // For example, index 5 with a totalItemsCount of 3 does nothing.
            val index = categories.indexOf(selectedCategory)
            if (index >= 0 && index < listState.layoutInfo.totalItemsCount) {
                // The selected card carries listFocusRequester only while it is composed. It is
                // scrolled into view first and given 80 ms to lay out before focus is requested.
                listState.scrollToItem(index)
                kotlinx.coroutines.delay(80)
                listFocusRequester.requestFocus()
            }
        }
        Unit
    }

    // ─── Restauration focus après clic film / retour lifecycle ──────────────────
    var lastClickedItemIndex  by rememberSaveable { mutableStateOf(-1) }
    // focusRestorePending is set by the resume observer and cleared by the restore effect.
    // lastClickedItemIndex above is saveable, so the opened card's index outlives recreation; -1
    // means there is no card to restore.
    var focusRestorePending   by remember { mutableStateOf(false) }
    // Attached only to the card at lastClickedItemIndex.
    val clickedItemFocusRequester = remember { FocusRequester() }
    val lifecycleOwner = LocalLifecycleOwner.current

    // ─── Tri — overlay dropdown ─────────────────────────────────────────────────
    var showSortMenu     by remember { mutableStateOf(false) }
    // The dropdown highlight starts on the current sort key. coerceAtLeast(0) turns an unknown
    // sortOrder, where indexOf gives -1, into the first option.
    var sortFocusedIndex by remember { mutableStateOf(SORT_OPTIONS.indexOf(sortOrder).coerceAtLeast(0)) }

    // Keeps the highlight in step when the sort order changes while the menu is not driving it.
    LaunchedEffect(sortOrder) {
        sortFocusedIndex = SORT_OPTIONS.indexOf(sortOrder).coerceAtLeast(0)
    }

    // pendingScrollCategory marks a category whose scroll position still has to be restored.
    // lastSelectedCategory starts at the current selection, so the effect's first run is not
    // treated as a change.
    var pendingScrollCategory by remember { mutableStateOf<String?>(null) }
    var lastSelectedCategory  by remember { mutableStateOf(selectedCategory) }

    // Vrai changement de catégorie : on oublie le dernier film cliqué
    // et on planifie la restauration du scroll de la nouvelle catégorie
    LaunchedEffect(selectedCategory) {
        // Resetting lastClickedItemIndex stops the focus-restore path from targeting an index that
        // belonged to the previous category's list.
        if (selectedCategory != lastSelectedCategory) {
            lastSelectedCategory = selectedCategory
            lastClickedItemIndex = -1
            pendingScrollCategory = selectedCategory
        }
    }

    // ─── Restauration du scroll ─────────────────────────────────────────────────
    LaunchedEffect(movies.size, pendingScrollCategory, selectedCategory) {
        // Waits for items before scrolling. The effect re-runs when movies.size changes, which is
        // when the new category's movies arrive.
        if (movies.isEmpty()) return@LaunchedEffect
        // With nothing pending, the current category is used, so a previously saved position is
        // also applied on first composition.
        val targetCategory = pendingScrollCategory ?: selectedCategory
        // Skips a pending value that no longer matches the selection.
        if (targetCategory != selectedCategory) return@LaunchedEffect
        val savedPos = viewModel.getSavedScrollPosition(targetCategory)
        try {
            if (savedPos != null) {
                // The saved index is clamped to the current list. For example, a saved (57, 30)
                // with 40 movies scrolls to item 39 with offset 30.
                val safeIndex = savedPos.first.coerceIn(0, (movies.size - 1).coerceAtLeast(0))
                gridState.scrollToItem(index = safeIndex, scrollOffset = savedPos.second)
            } else if (pendingScrollCategory != null) {
                gridState.scrollToItem(0)
            }
        } catch (e: Exception) {
            // A failed scroll is logged and swallowed, so the pending marker below is still
            // cleared.
            e.printStackTrace()
        }
        // Cleared after the attempt so the next category change starts a fresh restore.
        pendingScrollCategory = null
    }

    // Si après 12 secondes aucune catégorie n'arrive, le catalogue semble manquant sur ce serveur
    var showEmptyMessage by remember { mutableStateOf(false) }
    // Runs again on every categories emission and first hides the message. Only an empty list
    // starts the 12-second timer; a non-empty emission before it fires restarts the effect and so
    // cancels the timer.
    LaunchedEffect(categories) {
        showEmptyMessage = false
        if (categories.isEmpty()) {
            delay(12000L)
            showEmptyMessage = true
        }
    }

    // ─── Suivi du premier élément visible de la grille ─────────────────────────
    LaunchedEffect(gridState, movies.size) {
        // snapshotFlow emits whenever the first visible index changes and hands the view model the
        // list with that index. Keying on movies.size restarts the collector so it captures the
        // current list.
        snapshotFlow { gridState.firstVisibleItemIndex }
            .collect { index -> viewModel.prefetchImages(movies, index) }
    }

    // Au retour sur l'écran, on redonne le focus au dernier film ouvert
    DisposableEffect(lifecycleOwner) {
        // Only ON_RESUME with a remembered click arms the restore. The index is read from state
        // when the event fires, so it reflects the latest click.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && lastClickedItemIndex >= 0) {
                focusRestorePending = true
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when the lifecycle owner changes, keeps an old
        // callback from setting the flag.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    LaunchedEffect(focusRestorePending, movies.size) {
        // Needs both the flag and data. If movies arrive later, the movies.size key relaunches
        // this effect.
        if (!focusRestorePending || movies.isEmpty()) return@LaunchedEffect
        val index = lastClickedItemIndex
        // An index beyond the current list, for example after the list shrank, cannot be focused,
        // so the request is dropped.
        if (index < 0 || index >= movies.size) {
            focusRestorePending = false
            return@LaunchedEffect
        }
        // On ne scrolle que si la vignette est hors de la zone visible
        val firstVisible = gridState.firstVisibleItemIndex
        // Treats firstVisible through firstVisible+16 as on screen. With firstVisible 8, index 30
        // scrolls and index 20 does not.
        if (index < firstVisible || index > firstVisible + 16) {
            gridState.scrollToItem(index.coerceIn(0, movies.size - 1))
        }
        // The delay lets the grid compose the target card so clickedItemFocusRequester is
        // attached. runCatching covers the case where it still is not, since requestFocus throws
        // when no node holds the requester.
        delay(80L)
        runCatching { clickedItemFocusRequester.requestFocus() }
        focusRestorePending = false
    }

    // Until categories exist, nothing else is drawn. A spinner shows first, then the "nothing to
    // load" text with a hint once the 12-second timer fires; the return skips the whole layout.
    if (categories.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (showEmptyMessage) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = stringResource(R.string.nothing_to_load),
                        color = Color.White,
                        fontSize = 16.sp
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = stringResource(R.string.catalog_missing_hint),
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 13.sp,
                        modifier = Modifier.fillMaxWidth(0.6f),
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center
                    )
                }
            } else {
                CircularProgressIndicator(color = AccentRed)
            }
        }
        return
    }

    // The category column has a fixed 240 dp width, and the movie column takes the remaining width
    // through weight.
    Row(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {

        // ══════════════════════════════════════════════════════════════════════
        // PANNEAU CATÉGORIES — largeur fixe
        // ══════════════════════════════════════════════════════════════════════
        Column(
            modifier = Modifier
                .width(240.dp)
                .fillMaxHeight()
                .background(Color.Black.copy(alpha = 0.92f))
                .padding(start = 32.dp, top = 24.dp, end = 16.dp)
        ) {
            // Static heading; the list below fills the rest of the column's height.
            Text(
                text       = stringResource(R.string.categories),
                color      = MaterialTheme.colorScheme.onBackground,
                style      = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
                modifier   = Modifier.padding(bottom = 24.dp)
            )
            // ── Liste catégories ──────────────────────────────────────────
            LazyColumn(
                state                 = listState,
                contentPadding        = PaddingValues(bottom = 32.dp),
                verticalArrangement   = Arrangement.spacedBy(8.dp),
                modifier              = Modifier
                    .fillMaxSize()
                    .clearAndSetSemantics {}
                    // Flèche droite : on passe le focus à la grille de films
                    .onPreviewKeyEvent { keyEvent ->
                        if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionRight && movies.isNotEmpty()) {
                            // Right is consumed only when there are movies to land on. Focus goes
                            // to whichever card is currently first visible, and runCatching
                            // absorbs the case where that card is not composed.
                            coroutineScope.launch {
                                runCatching { gridFocusRequester.requestFocus() }
                            }
                            true
                        } else {
                            // Other keys fall through to normal focus movement inside the list.
                            false
                        }
                    }
            ) {
                // distinct() is needed because each category string is also its item key, and lazy
                // lists reject duplicate keys.
                items(categories.distinct(), key = { it }) { category ->
                    val isSelected = category == selectedCategory
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clearAndSetSemantics {}
                    ) {
                        // Only the selected card gets listFocusRequester, which is what
                        // focusSelectedCategory targets. The click tells selectCategory whether
                        // the key is one of the two Trakt categories.
                        TvCategoryCard(
                            title      = translateCategoryTv(category),
                            subtitle   = null,
                            isSelected = isSelected,
                            onClick    = {
                            val isTrakt = category == "Trakt historique" || category == "Trakt liste"
                            viewModel.selectCategory(category, isTrakt)
                        },
                            modifier   = Modifier
                                .fillMaxWidth()
                                .then(if (isSelected) Modifier.focusRequester(listFocusRequester) else Modifier),
                            compact    = true
                        )
                    }
                }
            }
        }

        // ══════════════════════════════════════════════════════════════════════
        // PANNEAU VIDÉOS
        // ══════════════════════════════════════════════════════════════════════
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(start = 24.dp, top = 24.dp, end = 32.dp)
        ) {
            // ── En-tête catégorie + bouton tri ────────────────────────────────
            Row(
                modifier              = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment     = Alignment.CenterVertically
            ) {
                // Shows the selected category through the same translation as the list. It is cut
                // to one line so the sort button keeps its space.
                Text(
                    text     = translateCategoryTv(selectedCategory),
                    color    = MaterialTheme.colorScheme.onBackground,
                    style    = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 16.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // Bouton tri — pilule avec flèche
                Box {
                    // The click resets the highlight to the active sort key before toggling, so
                    // reopening never starts on an old row.
                    Button(
                        onClick        = {
                            sortFocusedIndex = SORT_OPTIONS.indexOf(sortOrder).coerceAtLeast(0)
                            showSortMenu = !showSortMenu
                        },
                        modifier       = Modifier
                            .focusRequester(sortButtonFocusRequester)
                            // Navigation dans le menu de tri ouvert (la popup ne prend pas le focus)
                            .onPreviewKeyEvent { keyEvent ->
                                if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                // While the menu is open, this handler takes every key. Up and
                                // Down move the highlight, Center or Enter applies it and closes,
                                // Back closes, and all other keys are swallowed so focus stays on
                                // the button.
                                if (showSortMenu) {
                                    when (keyEvent.key) {
                                        Key.DirectionUp -> {
                                            // Clamped rather than wrapped: Up on row 0 stays at 0,
                                            // and Down on row 2 stays at 2.
                                            sortFocusedIndex = (sortFocusedIndex - 1).coerceAtLeast(0)
                                            true
                                        }
                                        Key.DirectionDown -> {
                                            sortFocusedIndex = (sortFocusedIndex + 1).coerceAtMost(SORT_OPTIONS.lastIndex)
                                            true
                                        }
                                        Key.DirectionCenter, Key.Enter -> {
                                            // The chosen key goes to the view model; the button
                                            // label and the highlight then follow the new
                                            // sortOrder.
                                            viewModel.setSortOrder(SORT_OPTIONS[sortFocusedIndex])
                                            showSortMenu = false
                                            true
                                        }
                                        Key.Back -> {
                                            showSortMenu = false
                                            true
                                        }
                                        else -> true
                                    }
                                } else if (keyEvent.key == Key.DirectionLeft) {
                                    // With the menu closed, Left goes to the selected category
                                    // instead of relying on default focus search.
                                    focusSelectedCategory()
                                    true
                                } else {
                                    false
                                }
                            },
                        shape          = ButtonDefaults.shape(RoundedCornerShape(50.dp)),
                        colors         = ButtonDefaults.colors(
                            containerColor        = Color.White.copy(alpha = 0.10f),
                            contentColor          = TextPrimary,
                            focusedContainerColor = AccentRed,
                            focusedContentColor   = TextPrimary
                        )
                    ) {
                        // The label always shows the active sort key, translated.
                        Text(
                            "⇅  ${translateSortOption(sortOrder)}",
                            fontSize   = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }

                    // Overlay dropdown — panneau semi-transparent
                    if (showSortMenu) {
                        // focusable = false keeps focus on the button, which is why the button's
                        // key handler drives this menu.
                        androidx.compose.ui.window.Popup(
                            alignment  = Alignment.TopEnd,
                            properties = androidx.compose.ui.window.PopupProperties(focusable = false)
                        ) {
                            Column(
                                modifier = Modifier
                                    .padding(top = 4.dp)
                                    .background(
                                        Color.Black.copy(alpha = 0.80f),
                                        RoundedCornerShape(12.dp)
                                    )
                                    .border(1.dp, SurfaceBorder, RoundedCornerShape(12.dp))
                                    .padding(8.dp),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Rows are drawn from SORT_OPTIONS, so their positions match
                                // sortFocusedIndex. A row that is both focused and selected gets
                                // the focused styling.
                                SORT_OPTIONS.forEachIndexed { index, option ->
                                    val isSelected = option == sortOrder
                                    val isFocused  = index == sortFocusedIndex
                                    Box(
                                        modifier = Modifier
                                            .width(200.dp)
                                            .background(
                                                when {
                                                    isFocused  -> AccentRed.copy(alpha = 0.30f)
                                                    isSelected -> AccentRed.copy(alpha = 0.12f)
                                                    else       -> Color.Transparent
                                                },
                                                RoundedCornerShape(8.dp)
                                            )
                                            .border(
                                                if (isFocused) 1.dp else 0.dp,
                                                if (isFocused) AccentRed else Color.Transparent,
                                                RoundedCornerShape(8.dp)
                                            )
                                            .padding(horizontal = 16.dp, vertical = 12.dp)
                                    ) {
                                        Text(
                                            translateSortOption(option),
                                            fontSize   = 14.sp,
                                            fontWeight = if (isSelected || isFocused) FontWeight.Bold else FontWeight.Normal,
                                            color      = when {
                                                isFocused  -> TextPrimary
                                                isSelected -> AccentRed
                                                else       -> TextSecondary
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // ── Indicateur tri actif ───────────────────────────────────────────
            Text(
                text     = stringResource(R.string.sort_by, translateSortOption(sortOrder)),
                fontSize = 11.sp,
                color    = TextMuted,
                modifier = Modifier.padding(bottom = 12.dp)
            )

            // ── Grille vidéos ─────────────────────────────────────────────────
            val distinctMovies = androidx.compose.runtime.remember(movies) { movies.distinctBy { it.localId } }
            // isLoading is used only for the empty-grid decision below.
            val isLoading by viewModel.isLoading.collectAsState()

            // La grille n'est considérée vide qu'après un court délai sans chargement en cours
            val isRealyEmpty by androidx.compose.runtime.produceState(initialValue = false, key1 = distinctMovies.isEmpty(), key2 = isLoading) {
                // Each key change first resets to false. The grid counts as empty only after 800
                // ms with no movies and no load running, so a short gap between clearing and
                // reloading shows nothing.
                value = false
                if (distinctMovies.isEmpty() && !isLoading) {
                    delay(800)
                    value = true
                }
            }
            // Four fixed columns; the index % 4 test in each card's key handler depends on this
            // count.
            LazyVerticalGrid(
                columns               = GridCells.Fixed(4),
                state                 = gridState,
                modifier              = Modifier
                    .fillMaxSize()
                    .clearAndSetSemantics {}
                    .onPreviewKeyEvent { keyEvent ->
                        if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Any key pressed while the dropdown is open just closes it and is not
                        // consumed, so the key still does its usual work in the grid.
                        if (showSortMenu) {
                            showSortMenu = false
                            return@onPreviewKeyEvent false
                        }
                        when (keyEvent.nativeKeyEvent.keyCode) {
                            // Back from the grid returns to the category list instead of being
                            // left to the default Back handling.
                            android.view.KeyEvent.KEYCODE_BACK -> {
                                focusSelectedCategory()
                                true
                            }
                            // Haut depuis le tout début de la grille : focus sur le bouton de tri
                            android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                                // Only at the very top, item 0 with offset 0, does Up go to the
                                // sort button; otherwise normal grid movement handles it.
                                if (gridState.firstVisibleItemIndex == 0 && gridState.firstVisibleItemScrollOffset == 0) {
                                    coroutineScope.launch {
                                        sortButtonFocusRequester.requestFocus()
                                    }
                                    true
                                } else {
                                    false
                                }
                            }
                            else -> false
                        }
                    },
                contentPadding        = PaddingValues(12.dp, 12.dp, 12.dp, 48.dp),
                verticalArrangement   = Arrangement.spacedBy(24.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                // Grille vide : ligne pleine largeur
                if (isRealyEmpty) {
                    // Spans the full row through maxLineSpan.
                    item(span = { GridItemSpan(this.maxLineSpan) }) {
                        Text(
                            text = "...",
                            color = Color.Transparent
                        )
                    }
                }
                // Keyed by localId, which is why the list is de-duplicated by localId. index is
                // the position in distinctMovies; the click stores it in lastClickedItemIndex
                // before navigating, so the resume observer sees it.
                itemsIndexed(distinctMovies, key = { _, item -> item.localId }) { index, movie ->
                    val progress = playbackProgress[movie.localId] ?: 0f
                    // Movies with no entry in playbackProgress show 0f.
                    Box(
                        modifier = Modifier
                            .clearAndSetSemantics {}
                            .then(
                                when (index) {
                                    // Only one item may carry each FocusRequester, and this when
                                    // checks the last clicked index first. If the clicked card is
                                    // also the first visible one, it carries both
                                    // clickedItemFocusRequester and gridFocusRequester, so the
                                    // right-arrow request from the category list still finds a
                                    // card.
                                    lastClickedItemIndex -> Modifier.focusRequester(clickedItemFocusRequester).then(if (index == gridState.firstVisibleItemIndex) Modifier.focusRequester(gridFocusRequester) else Modifier)
                                    // Otherwise the first visible card receives the requester used
                                    // by the category list's right arrow.
                                    gridState.firstVisibleItemIndex -> Modifier.focusRequester(gridFocusRequester)
                                    else -> Modifier
                                }
                            )
                            .onPreviewKeyEvent { keyEvent ->
                                // Colonne de gauche : retour vers la liste des catégories
                                if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionLeft && index % 4 == 0) {
                                    // Cards in column 0 (indices 0, 4, 8, and so on) send Left to
                                    // the category list. Index 9, for example, leaves Left to the
                                    // grid.
                                    focusSelectedCategory()
                                    true
                                } else {
                                    false
                                }
                            }
                    ) {
                    // The scroll position is saved per category before navigating, so the restore
                    // effect can find it on return.
                    VideoCard(
                        title       = movie.name,
                        imageUrl    = movie.logoUrl,
                        rating      = movie.rating,
                        progress    = progress,
                        onClick     = {
                            lastClickedItemIndex = index
                            viewModel.saveScrollPosition(selectedCategory, gridState.firstVisibleItemIndex, gridState.firstVisibleItemScrollOffset)
                            onOpenMovie.invoke(movie.localId)
                        }
                    )
                    }
                }
            }
        }
    }
}

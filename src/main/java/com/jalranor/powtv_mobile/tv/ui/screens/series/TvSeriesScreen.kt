/*
 * Builds the TV series browser: a category sidebar, a header with a sort button and popup menu,
 * and a four-column grid of series, all fed by flows from SeriesViewModel that are collected as
 * Compose state. Changing category records a pending scroll, and a later effect resolves it once
 * items exist by restoring the model's saved position or jumping to the top. As the grid scrolls,
 * its first visible index is written back to the model. The clicked item's index is remembered,
 * and on lifecycle resume an effect scrolls to that item and asks for focus on it. Key handlers on
 * the sidebar, sort button and grid pass D-pad focus between the three areas.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.series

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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.SeriesViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shared accent colour, used for the focused sort button, the loading spinner and the highlighted
 * or selected menu rows.
 */
internal val AccentRed = Color(0xFFE50914)
private val TextPrimary = Color.White
private val TextSecondary = Color(0xFFB3B3B3)
private val TextMuted = Color(0xFF555565)
private val SurfaceBorder = Color(0x33FFFFFF)

/**
 * These literals double as sort keys: they are compared with the model's sortOrder and mapped to
 * labels by translateSortOptionSeries. Their order sets the menu order and the meaning of
 * sortFocusedIndex (0 to 2).
 */
internal val SORT_OPTIONS = listOf("Date d'ajout", "Nom", "Note")

/**
 * Composable because stringResource needs a composition. A known sort key maps to its localized
 * label, and any other string is returned unchanged.
 */
@Composable
fun translateSortOptionSeries(option: String): String = when (option) {
    "Date d'ajout" -> stringResource(R.string.date_added)
    "Nom" -> stringResource(R.string.name)
    "Note" -> stringResource(R.string.rating)
    else -> option
}

/**
 * Maps the fixed category names to localized labels. Any unmatched name is shown as given, so a
 * category whose name is not one of these literals keeps its own text.
 */
@Composable
fun translateCategoryTv(category: String): String = when (category) {
    "Favoris" -> stringResource(R.string.favorites)
    "Reprendre" -> stringResource(R.string.resume)
    "Récemment regardé" -> stringResource(R.string.recently_watched)
    "Trakt historique" -> stringResource(R.string.trakt_history)
    "Liste Personnel" -> stringResource(R.string.personal_list)
    "Trakt liste" -> stringResource(R.string.trakt_my_list)
    "All" -> stringResource(R.string.search_all)
    else -> category
}

/**
 * Takes onOpenSeries, which receives an Int, and passes it through to each grid item. The view
 * model comes from Hilt unless a caller supplies one.
 */
@Composable
fun TvSeriesScreen(
    onOpenSeries: (Int) -> Unit,
    model: SeriesViewModel = hiltViewModel()
) {
    val rawCategories by model.categories.collectAsState()
    val selectedCategory by model.selectedCategory.collectAsState()
    val rawSeries by model.series.collectAsState()
    // The grid uses localId as its item key, and Compose lazy layouts need unique keys, so
    // duplicates are dropped. Only the first entry with a given localId is kept. The list is
    // recomputed only when the emitted list changes.
    val series = remember(rawSeries) { rawSeries.distinctBy { it.localId } }
    val playbackProgress by model.playbackProgress.collectAsState()
    val currentSort by model.sortOrder.collectAsState()
    val isLoading by model.isLoading.collectAsState()

    val gridState = rememberLazyGridState()
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // This requester is handed to every grid item and to the sidebar's key handler, so both sides
    // share one focus target for the grid.
    val focusRequester = remember { FocusRequester() }
    val sortButtonFocusRequester = remember { FocusRequester() }
    val selectedCategoryFocusRequester = remember { FocusRequester() }

    // Saveable, so the clicked index survives recreation and can drive focus restore on resume. -1
    // means no item has been clicked in the current category.
    var lastClickedItemIndex by rememberSaveable { mutableStateOf(-1) }
    val clickedItemFocusRequester = remember { FocusRequester() }
    // Plain remember: the pending flag only lives within this composition and is raised by the
    // resume observer.
    var focusRestorePending by remember { mutableStateOf(false) }

    var showSortMenu by remember { mutableStateOf(false) }
    // indexOf gives -1 for a sort key that is not in SORT_OPTIONS, and coerceAtLeast turns that
    // into 0. For example, "Nom" gives 1 and an unknown key gives 0.
    var sortFocusedIndex by remember { mutableStateOf(SORT_OPTIONS.indexOf(currentSort).coerceAtLeast(0)) }

    // Keeps the menu highlight on the active option when the sort order changes from anywhere,
    // including the menu itself.
    LaunchedEffect(currentSort) {
        sortFocusedIndex = SORT_OPTIONS.indexOf(currentSort).coerceAtLeast(0)
    }

    var pendingScrollCategory by remember { mutableStateOf<String?>(null) }
    // Starts equal to the current category, so the first run of the effect below does not count
    // the initial value as a change.
    var lastSelectedCategory by remember { mutableStateOf(selectedCategory) }

    // A real category change clears the clicked index and queues a scroll for the new category.
    // The scroll itself waits for the effect below, because the new items may not have arrived
    // yet.
    LaunchedEffect(selectedCategory) {
        if (selectedCategory != lastSelectedCategory) {
            lastSelectedCategory = selectedCategory
            lastClickedItemIndex = -1
            pendingScrollCategory = selectedCategory
        }
    }

    // Also reruns when series.size changes, so the saved position is applied again after the list
    // grows. While the list is empty nothing happens and a pending scroll stays queued.
    LaunchedEffect(series.size, pendingScrollCategory, selectedCategory) {
        if (series.isNotEmpty()) {
            val targetCategory = pendingScrollCategory ?: selectedCategory
            // The scroll only proceeds when the queued category is still the selected one. A queue
            // left over from an earlier selection is not applied to the current list.
            if (targetCategory == selectedCategory) {
                val savedPosition = model.getSavedScrollPosition(targetCategory)
                try {
                    if (savedPosition != null) {
                        // Clamps the saved index into the current list. For example, saved index
                        // 57 with 20 series scrolls to 19, and the saved second value is used as
                        // the pixel offset.
                        val safeIndex = savedPosition.first.coerceIn(0, (series.size - 1).coerceAtLeast(0))
                        gridState.scrollToItem(safeIndex, savedPosition.second)
                    } else if (pendingScrollCategory != null) {
                        gridState.scrollToItem(0)
                    }
                } catch (e: Exception) {
                    // A failed scroll is printed and swallowed, and the pending marker is still
                    // cleared so the effect does not retry.
                    e.printStackTrace()
                }
                pendingScrollCategory = null
            }
        }
    }

    // Starts false so a spinner shows first. The message replaces it only if categories are still
    // empty after 12000 ms.
    val showEmptyMessage = remember { mutableStateOf(false) }
    // Any change to categories restarts this effect and cancels a running delay. A list that
    // arrives within 12 s therefore never shows the message, and one that empties again restarts
    // the wait.
    LaunchedEffect(rawCategories) {
        showEmptyMessage.value = false
        if (rawCategories.isEmpty()) {
            delay(12000)
            showEmptyMessage.value = true
        }
    }

    // Restarts whenever series.size changes. Each new first visible index is saved with offset 0,
    // so restoring returns to the start of that item rather than the exact pixel.
    LaunchedEffect(gridState, series.size) {
        snapshotFlow { gridState.firstVisibleItemIndex }
            .collect { index ->
                if (series.isNotEmpty()) {
                    model.saveScrollPositionImmediate(index, 0)
                }
            }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer reads lastClickedItemIndex when the event fires, not when it was created. A
    // resume with no clicked item leaves focus alone.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && lastClickedItemIndex >= 0) {
                focusRestorePending = true
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when the lifecycle owner changes, keeps it from
        // outliving this screen.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Runs once the flag is set and items exist. If the list is still empty, the flag stays set
    // until series.size changes and reruns the effect.
    LaunchedEffect(focusRestorePending, series.size) {
        if (focusRestorePending && series.isNotEmpty()) {
            val targetIndex = lastClickedItemIndex
            if (targetIndex in series.indices) {
                val firstVisible = gridState.firstVisibleItemIndex
                // A rough visibility window of 17 items from the first visible one, which is about
                // four rows of four. For example, with firstVisible 8, index 30 lies outside
                // 8..24, so the grid scrolls to it first.
                val isVisible = targetIndex in firstVisible..(firstVisible + 16)

                if (!isVisible) {
                    gridState.scrollToItem(targetIndex.coerceIn(0, series.size - 1))
                }

                // Gives the grid time to compose the target item before focus is requested.
                // Without the pause, the requester may not yet be attached to any node.
                delay(80)

                // requestFocus throws when no composed node holds the requester, and runCatching
                // absorbs that failure.
                runCatching {
                    clickedItemFocusRequester.requestFocus()
                }
            }
            // Cleared on every run with items present, even when the index was out of range, so
            // the restore is tried only once per resume.
            focusRestorePending = false
        }
    }

    // With no categories, nothing else on the screen is drawn and only the spinner or message
    // shows.
    if (rawCategories.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            if (showEmptyMessage.value) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(text = stringResource(R.string.nothing_to_load), color = Color.White, fontSize = 16.sp)
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = stringResource(R.string.catalog_missing_hint),
                        color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(0.6f)
                    )
                }
            } else {
                CircularProgressIndicator(color = AccentRed)
            }
        }
    } else {
        // Local helper so grid items and the grid's BACK handling can move focus to the sidebar.
        // The suspend call runs in the screen's coroutine scope.
        fun focusSelectedCategory() {
            coroutineScope.launch {
                FocusSelectedCategory(listState, rawCategories, selectedCategory, selectedCategoryFocusRequester)
            }
        }

        // Category names become LazyColumn keys below, so repeated names are collapsed to keep the
        // keys unique.
        val categories = rawCategories.distinct()

        // Différer l'affichage du message « grille vide »
        val showEmptySeriesMessage by produceState(initialValue = false, key1 = series.isEmpty(), key2 = isLoading) {
            // Reset on every restart so a true value does not linger once loading starts again or
            // items arrive. The 800 ms delay holds back the empty block during brief gaps between
            // loads.
            value = false
            if (series.isEmpty() && !isLoading) {
                delay(800)
                value = true
            }
        }

        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // --- LEFT SIDEBAR ---
            Column(
                modifier = Modifier
                    .width(240.dp)
                    .fillMaxHeight()
                    .background(Color.Black.copy(alpha = 0.92f))
                    .padding(start = 32.dp, top = 24.dp, end = 16.dp)
            ) {
                Text(
                    text = stringResource(R.string.categories),
                    style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onBackground,
                    modifier = Modifier.padding(bottom = 24.dp)
                )
                // Semantics are cleared on the whole list. Key events are first offered to the
                // handler built with the series, the grid state and the shared grid focus
                // requester.
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxSize()
                        .clearAndSetSemantics { }
                        .onPreviewKeyEvent(CategoryKeyHandler(series, coroutineScope, gridState, focusRequester)),
                    contentPadding = PaddingValues(bottom = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Clé stable : le nom de la catégorie
                    items(
                        count = categories.size,
                        key = { idx -> categories[idx] }
                    ) { idx ->
                        TvSeriesCategoryItem(categories, idx, selectedCategoryFocusRequester, model, selectedCategory)
                    }
                }
            }

            // --- RIGHT SIDE CONTENT ---
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(start = 24.dp, top = 24.dp, end = 32.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows the selected category through the same translation as the sidebar, cut
                    // to one line with an ellipsis.
                    Text(
                        text = translateCategoryTv(selectedCategory),
                        style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
                        color = MaterialTheme.colorScheme.onBackground,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f).padding(end = 16.dp)
                    )

                    Box(contentAlignment = Alignment.TopStart) {
                        // Each click resets the highlight to the active option and toggles the
                        // menu. A second click closes it.
                        Button(
                            onClick = {
                                sortFocusedIndex = SORT_OPTIONS.indexOf(currentSort).coerceAtLeast(0)
                                showSortMenu = !showSortMenu
                            },
                            modifier = Modifier
                                .focusRequester(sortButtonFocusRequester)
                                .onPreviewKeyEvent(
                                    SortButtonKeyHandler(model, selectedCategoryFocusRequester, { showSortMenu }, { showSortMenu = it }, { sortFocusedIndex }, { sortFocusedIndex = it })
                                ),
                            shape = ButtonDefaults.shape(shape = RoundedCornerShape(50.dp)),
                            colors = ButtonDefaults.colors(
                                containerColor = Color.White.copy(alpha = 0.1f),
                                contentColor = TextPrimary,
                                focusedContainerColor = AccentRed,
                                focusedContentColor = TextPrimary
                            )
                        ) {
                            Text(
                                text = "⇅  ${translateSortOptionSeries(currentSort)}",
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }

                        if (showSortMenu) {
                            // A non-focusable popup leaves focus on the sort button, so its key
                            // handler keeps receiving D-pad events while the menu is open. The
                            // rows have no focus of their own, and their highlight comes only from
                            // sortFocusedIndex.
                            Popup(
                                alignment = Alignment.TopEnd,
                                properties = PopupProperties(focusable = false)
                            ) {
                                Column(
                                    modifier = Modifier
                                        .padding(top = 4.dp)
                                        .background(
                                            color = Color.Black.copy(alpha = 0.8f),
                                            shape = RoundedCornerShape(12.dp)
                                        )
                                        .border(1.dp, SurfaceBorder, RoundedCornerShape(12.dp))
                                        .padding(8.dp),
                                    verticalArrangement = Arrangement.spacedBy(2.dp)
                                ) {
                                    SORT_OPTIONS.forEachIndexed { index, option ->
                                        val isHighlighted = index == sortFocusedIndex
                                        val isSelected = option == currentSort
                                        // Highlight wins over selection. For example, if "Nom" is
                                        // both the active sort and highlighted, it gets the 0.30
                                        // fill, while an active option that is not highlighted
                                        // gets 0.12.
                                        val bgColor = when {
                                            isHighlighted -> AccentRed.copy(alpha = 0.30f)
                                            isSelected -> AccentRed.copy(alpha = 0.12f)
                                            else -> Color.Transparent
                                        }
                                        Box(
                                            modifier = Modifier
                                                .width(200.dp)
                                                .background(bgColor, RoundedCornerShape(8.dp))
                                                .border(
                                                    if (isHighlighted) 1.dp else 0.dp,
                                                    if (isHighlighted) AccentRed else Color.Transparent,
                                                    RoundedCornerShape(8.dp)
                                                )
                                                .padding(horizontal = 16.dp, vertical = 12.dp),
                                            contentAlignment = Alignment.TopStart
                                        ) {
                                            Text(
                                                text = translateSortOptionSeries(option),
                                                color = when {
                                                    // Text colour follows the same priority as the
                                                    // background: highlighted first, then selected, then
                                                    // secondary.
                                                    isHighlighted -> TextPrimary
                                                    isSelected -> AccentRed
                                                    else -> TextSecondary
                                                },
                                                fontSize = 14.sp,
                                                fontWeight = if (isSelected || isHighlighted) FontWeight.Bold else FontWeight.Normal
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // A second, smaller line repeats the active sort label through the sort_by format
                // string.
                Text(
                    text = stringResource(R.string.sort_by, translateSortOptionSeries(currentSort)),
                    color = TextMuted,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(bottom = 12.dp)
                )

                // Fixed at four columns. This preview handler sees key events before the focused
                // grid item does.
                LazyVerticalGrid(
                    state = gridState,
                    columns = GridCells.Fixed(4),
                    modifier = Modifier
                        .fillMaxSize()
                        .clearAndSetSemantics { }
                        .onPreviewKeyEvent { keyEvent ->
                            if (keyEvent.nativeKeyEvent.action != android.view.KeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
                            // While the menu is open, any key-down closes it and is not consumed.
                            // The same press then goes on to the focused item or the default
                            // navigation.
                            if (showSortMenu) {
                                showSortMenu = false
                                return@onPreviewKeyEvent false
                            }
                            // BACK is consumed here and moves focus to the selected category in
                            // the sidebar instead of leaving the screen.
                            if (keyEvent.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                                focusSelectedCategory()
                                true
                            } else if (keyEvent.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                                // Counts as the top only at item 0 with zero offset. Anywhere
                                // else, UP is left to the grid's normal movement.
                                val isAtTop = gridState.firstVisibleItemIndex == 0 && gridState.firstVisibleItemScrollOffset == 0
                                if (isAtTop) {
                                    coroutineScope.launch { FocusSortButton(sortButtonFocusRequester) }
                                    true
                                } else {
                                    false
                                }
                            } else {
                                false
                            }
                        },
                    contentPadding = PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 48.dp),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp)
                ) {
                    // Bloc vide différé sur toute la largeur
                    if (showEmptySeriesMessage) {
                        // Spans every column, so the block takes a full row 300 dp tall. It is
                        // added only after the delayed empty state turns true.
                        item(span = { GridItemSpan(maxLineSpan) }) { Box(modifier = Modifier.fillMaxWidth().height(300.dp)) { } }
                    }
                    // Clé stable : l'identifiant local de la série
                    itemsIndexed(
                        items = series,
                        key = { _, item -> item.localId }
                    ) { index, item ->
                        TvSeriesGridItem(
                            index = index,
                            item = item,
                            onOpenSeries = onOpenSeries,
                            onFocusSelectedCategory = ::focusSelectedCategory,
                            focusRequester = focusRequester,
                            clickedItemFocusRequester = clickedItemFocusRequester,
                            lastClickedItemIndex = lastClickedItemIndex,
                            onLastClickedItemIndexChange = { lastClickedItemIndex = it },
                            model = model,
                            selectedCategory = selectedCategory,
                            gridState = gridState,
                            playbackProgress = playbackProgress
                        )
                    }
                }
            }
        }
    }
}

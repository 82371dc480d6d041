package com.jalranor.powtv_mobile.tv.ui.screens.series

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.ui.viewmodel.SeriesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Droite depuis la liste des catégories : focus sur la première affiche visible, s'il y a des séries. */
internal class CategoryKeyHandler(
    private val series: List<PlaylistItem>,
    private val scope: CoroutineScope,
    private val gridState: LazyGridState,
    private val gridFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionRight || series.isEmpty()) return false
        scope.launch {
            // Ramène en entier la rangée de la première affiche visible, qui porte gridFocus.
            gridState.scrollToItem(gridState.firstVisibleItemIndex)
            runCatching { gridFocus.requestFocus() }
        }
        return true
    }
}

/**
 * Bouton de tri : menu ouvert, haut/bas déplacent la surbrillance, centre choisit, retour ferme,
 * et chaque touche est consommée ; menu fermé, gauche revient à la catégorie choisie.
 */
internal class SortButtonKeyHandler(
    private val model: SeriesViewModel,
    private val selectedCategoryFocusRequester: FocusRequester,
    private val getShowMenu: () -> Boolean,
    private val setShowMenu: (Boolean) -> Unit,
    private val getFocusedIndex: () -> Int,
    private val setFocusedIndex: (Int) -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        if (getShowMenu()) {
            when (event.key) {
                Key.DirectionUp -> setFocusedIndex((getFocusedIndex() - 1).coerceAtLeast(0))
                Key.DirectionDown -> setFocusedIndex((getFocusedIndex() + 1).coerceAtMost(SORT_OPTIONS.lastIndex))
                Key.DirectionCenter, Key.Enter -> {
                    model.setSortOrder(SORT_OPTIONS[getFocusedIndex()])
                    setShowMenu(false)
                }
                Key.Back -> setShowMenu(false)
            }
            return true
        }
        if (event.key != Key.DirectionLeft) return false
        runCatching { selectedCategoryFocusRequester.requestFocus() }
        return true
    }
}

/** Gauche sur une affiche de la première colonne : retour à la catégorie choisie. */
internal class FocusPreviewKeyHandler(private val focusSelectedCategory: () -> Unit) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionLeft) return false
        focusSelectedCategory()
        return true
    }
}

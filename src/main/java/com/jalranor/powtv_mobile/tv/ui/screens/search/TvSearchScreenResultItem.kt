package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

import com.jalranor.powtv_mobile.data.model.PlaylistItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Une carte de résultat de recherche. Le [FocusRequester] de tête est placé sur le tout premier
 * élément.
 */
internal class TvSearchScreenResultItem(private val items: List<PlaylistItem>, private val resultsFirstFocusRequester: FocusRequester, private val etatGrille: LazyGridState, private val porteeGrille: CoroutineScope, private val ouvrir: (PlaylistItem) -> Unit) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {

    /**
     * Only index 0 carries resultsFirstFocusRequester, so with empty items nothing attaches it.
     * Clicking a card passes its item to ouvrir.
     */
    private val content: @Composable LazyGridItemScope.(Int) -> Unit = { index ->
        val item: PlaylistItem = items[index]
        val modifier = Modifier.then(
            if (index == 0) Modifier.focusRequester(resultsFirstFocusRequester) else Modifier
        )
        TvSearchResultCard(
            item,
            modifier.onFocusChanged { focusState ->
                // Fait défiler la grille jusqu'à la carte qui reçoit le focus
                if (focusState.isFocused) {
                    // Each focus gain launches its own scroll in porteeGrille. The coroutine ends
                    // if that scope is cancelled.
                    porteeGrille.launch { etatGrille.animateScrollToItem(index) }
                }
            }
        ) { ouvrir(item) }
    }

    /**
     * index must be valid for items. The other arguments pass through unchanged.
     */
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        // Le contenu composable est compilé avec les paramètres Composer et changed explicites
        content.commeCompile<(LazyGridItemScope, Int, Composer, Int) -> Unit>().invoke(scope, index, composer, changed)
    }
}

/**
 * Un lambda composable vu sous sa forme compilée (Composer et changed en plus). Pas de `as` vers
 * un type fonction : ce contrôle prend l'arité du premier FunctionN que l'objet implémente (2 pour
 * un lambda composable), et refuserait un lambda qui attend d'autres paramètres.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.commeCompile(): T = this as T

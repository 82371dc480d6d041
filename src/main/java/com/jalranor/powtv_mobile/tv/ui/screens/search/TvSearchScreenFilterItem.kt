/*
 * Draws one pill-shaped filter button per index of a lazy list, taking its stream type and label
 * from items and marking it selected when that type equals the current value of selectedFilter. A
 * click passes the type to the view model's onFilterSelected. The entry whose type matches the
 * first pair of filters carries the head FocusRequester, and the Up arrow moves focus back to the
 * search field. invoke runs the composable content through its compiled form.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text

import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.ui.viewmodel.SearchViewModel

/**
 * Un bouton de filtre par type de flux, sélectionné ou non selon [selectedFilter].
 */
internal class TvSearchScreenFilterItem(private val items: List<Pair<StreamType?, String>>, private val filters: List<Pair<StreamType?, String>>, private val filterFirstFocusRequester: FocusRequester, private val viewModel: SearchViewModel, private val selectedFilter: State<StreamType?>, private val searchFocusRequester: FocusRequester) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    /**
     * Selection is a plain equality test on the type, null included: when selectedFilter.value is
     * null, the entry whose type is null is the selected one. isFocused is remembered per item and
     * only drives the font weight; the focused colors come from ButtonDefaults. filters must not
     * be empty, since first() throws on an empty list.
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val (type, label) = items[index]
        val selected = selectedFilter.value == type
        val isFocused = remember { mutableStateOf(false) }
        val colors = ButtonDefaults.colors(
            containerColor = if (selected) AccentRed else BgCard,
            contentColor = if (selected) TextPri else TextSec,
            focusedContainerColor = TextPri,
            focusedContentColor = BgBase
        )
        val shape = ButtonDefaults.shape(shape = RoundedCornerShape(50))
        val contentPadding = PaddingValues(horizontal = 24.dp, vertical = 10.dp)
        // Seul le premier filtre porte le FocusRequester de tête
        val modifier = Modifier.then(
            if (type == filters.first().first) Modifier.focusRequester(filterFirstFocusRequester) else Modifier
        )
        Button(
            onClick = { viewModel.onFilterSelected(type) },
            modifier = modifier
                .onFocusChanged { focusState -> isFocused.value = focusState.isFocused }
                .onPreviewKeyEvent { event ->
                    // Flèche haut : retour au champ de recherche
                    if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) {
                        // Only a KeyDown of Up is handled here, so the matching KeyUp falls
                        // through to normal processing.
                        searchFocusRequester.requestFocus()
                        // Returning true consumes the event, so the default focus search does not
                        // also move focus upward.
                        true
                    } else {
                        // Every other key, including Down, Left and Right, keeps the default focus
                        // traversal.
                        false
                    }
                },
            shape = shape,
            colors = colors,
            contentPadding = contentPadding
        ) {
            // The label turns semi-bold when the button is selected or focused, and stays at
            // normal weight otherwise.
            Text(
                text = label,
                fontWeight = if (selected || isFocused.value) FontWeight.SemiBold else FontWeight.Normal
            )
        }
    }

    /**
     * The lazy list calls this with the item index. Composer and changed are passed through
     * unchanged to the composable content.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Le contenu composable est compilé avec les paramètres Composer et changed explicites
        content.commeCompile<(LazyItemScope, Int, Composer, Int) -> Unit>().invoke(scope, index, composer, changed)
    }
}

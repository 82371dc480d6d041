/*
 * Renders one avatar cell of a lazy grid, centred in a full-width Box, by handing WiwAvatarTile
 * the key, the current name and seed values, a selected flag and a selection lambda. name,
 * avatarSeed, avatarKey and categories are shared states read through .value, so a change to any
 * of them recomposes the cell; the lambda writes the key back into avatarKey.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.jalranor.powtv_mobile.data.model.AvatarsPowtv

class WiwAvatarItemContent(
    private val items: List<String>,
    private val avatarFocus: FocusRequester,
    private val name: MutableState<String>,
    private val avatarSeed: MutableState<String>,
    private val avatarKey: MutableState<String>,
    private val categories: State<List<AvatarsPowtv.Categorie>>
) {
    @Composable
    fun LazyGridItemScope.invoke(index: Int) {
        // items[index] throws for an index outside items, so the grid's item count must equal
        // items.size.
        val key = items[index]
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // remember(key) keeps one lambda per key across recompositions, while the selected
            // flag is recomputed whenever avatarKey.value changes.
            WiwAvatarTile(
                key,
                name.value,
                avatarSeed.value,
                key == avatarKey.value,
                remember(key) { { avatarKey.value = key } },
                // Without categories, the first avatar receives the initial focus
                if (categories.value.isEmpty() && index == 0) {
                    Modifier.focusRequester(avatarFocus)
                } else {
                    Modifier
                }
            )
        }
    }
}

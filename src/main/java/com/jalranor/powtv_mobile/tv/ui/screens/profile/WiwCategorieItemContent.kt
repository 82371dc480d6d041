/*
 * Renders one avatar cell inside a category, the way the plain avatar cell does, except that the
 * value passed, compared and stored is cle, built from categorie.id and the raw key. Initial focus
 * is attached only to index 0 when rang is 0, so avatarFocus is bound by at most one cell per
 * grid.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.jalranor.powtv_mobile.data.model.AvatarsPowtv

class WiwCategorieItemContent(
    private val items: List<String>,
    private val categorie: AvatarsPowtv.Categorie,
    private val rang: Int,
    private val avatarFocus: FocusRequester,
    private val name: MutableState<String>,
    private val avatarSeed: MutableState<String>,
    private val avatarKey: MutableState<String>
) {
    @Composable
    fun LazyGridItemScope.invoke(index: Int) {
        val key = items[index]
        // avatarKey therefore holds what AvatarsPowtv.cle returns for this category and key, never
        // the raw key alone.
        val cle = AvatarsPowtv.cle(categorie.id, key)
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // remember(cle) rebuilds the selection lambda only when cle changes.
            WiwAvatarTile(
                cle,
                name.value,
                avatarSeed.value,
                cle == avatarKey.value,
                remember(cle) { { avatarKey.value = cle } },
                // The first avatar of the first category receives the initial focus
                if (rang == 0 && index == 0) Modifier.focusRequester(avatarFocus) else Modifier
            )
        }
    }
}

package com.jalranor.powtv_mobile.tv.ui.screens.acteur

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.ui.viewmodel.ContenuActeurUi

// Affiche d'un contenu de la rangée.
private class ItemContent(
    private val items: List<Any?>,
    private val premier: FocusRequester?,
    private val onItemClick: (Int, StreamType) -> Unit,
) {
  @Composable
  operator fun LazyItemScope.invoke(index: Int) {
    // This is an unchecked cast, so any item that is not a ContenuActeurUi throws, including null.
    val contenu = items[index] as ContenuActeurUi

    // Le premier item porte le requester de focus, s'il y en a un.
    val itemModifier = if (index == 0 && premier != null) Modifier.focusRequester(premier) else Modifier

    // A click reports this item's localId and type to onItemClick.
    Affiche(
        contenu = contenu,
        modifier = itemModifier,
        onClick = { onItemClick(contenu.localId, contenu.type) })
  }
}

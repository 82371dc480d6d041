/*
 * Composable grid header that renders the drawings section title from the label given at
 * construction. The grid item scope it receives is not used.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.profile

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/** Header de grille : rubrique des dessins. */
internal class WiwProfileEditorDrawingsHeader(
    private val libelleDessins: String,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        RubriqueAvatarsTv(libelleDessins)
    }
}

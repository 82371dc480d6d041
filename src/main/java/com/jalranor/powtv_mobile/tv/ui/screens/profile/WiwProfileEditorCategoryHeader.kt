/*
 * Composable grid header that shows a category title, using the supplied labels for the "heros"
 * and "enfants" ids.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.profile

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.jalranor.powtv_mobile.data.model.AvatarsPowtv

/** Header de grille : rubrique d'une catégorie. */
internal class WiwProfileEditorCategoryHeader(
    private val categorie: AvatarsPowtv.Categorie,
    private val libelleHeros: String,
    private val libelleEnfants: String,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        // Any other id is shown with its first character upper-cased, so "sport" displays as
        // "Sport" and an empty id stays empty.
        val libelle = when (categorie.id) {
            "heros" -> libelleHeros
            "enfants" -> libelleEnfants
            else -> categorie.id.replaceFirstChar { it.uppercase() }
        }
        RubriqueAvatarsTv(libelle)
    }
}

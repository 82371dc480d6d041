/*
 * Immutable screen state that starts loading, with no error, no acteur, empty film and series
 * lists, and rechercheTitres on.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

data class EtatActeur(
    val chargement: Boolean = true,
    val erreur: Boolean = false,
    val acteur: ActeurUi? = null,
    val films: List<ContenuActeurUi> = emptyList(),
    val series: List<ContenuActeurUi> = emptyList(),
    val fondUrl: String? = null,
    val rechercheTitres: Boolean = true,
)

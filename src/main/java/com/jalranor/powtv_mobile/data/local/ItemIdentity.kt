package com.jalranor.powtv_mobile.data.local

/**
 * Projection d'une entrée du catalogue utilisée par l'écriture différentielle des synchros :
 * identité fournisseur, empreinte de source et état utilisateur à préserver.
 * [source] est la colonne `sourceTag` de l'entrée.
 */
data class ItemIdentity(
    val localId: Int,
    val id: String?,
    val syncFingerprint: String?,
    val isFavorite: Boolean,
    val isPersonalList: Boolean,
    val tmdbId: Int?,
    val groupTitle: String?,
    val source: String?
)

package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.model.PlaylistItem

/** Rafraîchit les sources alternatives d'une fiche. */
internal suspend fun DetailsViewModel.refreshAlternatesDetails(current: PlaylistItem) {
    // The same year narrows the query and then filters its results.
    val year = anneeFiche(current)
    val named = cleanDisplayTitle(current.name)
    // The cap of 20 applies before the coherence filters, so fewer sources may remain.
    val fetched = repository.findAlternateSources(
        type = current.streamType,
        title = named,
        excludeLocalId = current.localId,
        language = getAppLang(),
        expectedYear = year,
        limit = 20
    )
    // Ne garde que les sources cohérentes avec la fiche (TMDB puis année).
    _alternateSources.value = coherentByYear(coherentByTmdb(fetched, current.tmdbId), year)

    // Étage cross-profil.
    refreshCrossProfileAlternates(current, listOf(named), year, current.tmdbId)
}

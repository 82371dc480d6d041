package com.jalranor.powtv_mobile.data.repository

import com.jalranor.powtv_mobile.data.local.ItemIdentity

/**
 * Calcul pur des `local_id` du catalogue à purger après une synchro.
 *
 * Garde-fou : SEULE une **purge totale autorisée** (`purgeTotaleAutorisee`)
 * peut effacer tout le catalogue.
 *  - [revus] vide MAIS contenu existant + purge totale NON autorisée → on
 *    CONSERVE tout (seuls les [clones] sont renvoyés).
 *  - Sinon : les existants non revus, hors sources en échec, plus les [clones].
 *
 * Fonction pure (zéro Android).
 */
internal fun localIdsPerimes(
    existants: Map<String, ItemIdentity>,
    revus: Set<String>,
    clones: List<Int>,
    sourcesEnEchec: Set<String> = emptySet(),
    purgeTotaleAutorisee: Boolean = false,
): List<Int> {
    // Catalogue vide sans purge totale autorisée : on conserve tout.
    if (revus.isEmpty() && existants.isNotEmpty() && !purgeTotaleAutorisee) {
        // An empty sync result is treated as suspect, not as "everything removed". For example,
        // existants {a, b}, revus empty and clones [7] give [7], and a and b stay. Clones are
        // always returned.
        return clones
    }
    // Garde sources en échec : on ne supprime jamais un item dont la source
    // figure dans [sourcesEnEchec].
    return (existants.asSequence()
        .filter { it.key !in revus }
        .filter { (it.value.source ?: return@filter true) !in sourcesEnEchec }
        .map { it.value.localId }
        .toList()) + clones
}

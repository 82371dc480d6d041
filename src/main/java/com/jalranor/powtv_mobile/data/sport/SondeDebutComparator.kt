package com.jalranor.powtv_mobile.data.sport

import kotlin.comparisons.compareValues

// Trie les sondes par début de leur événement.
private class SondeDebutComparator : Comparator<SportHubRepository.Sonde> {
    /**
     * Sorts ascending by evenement.debut, and compareValues puts null before any value.
     */
    override fun compare(a: SportHubRepository.Sonde, b: SportHubRepository.Sonde) =
        compareValues(a.evenement.debut, b.evenement.debut)
}

/*
 * Orders SportEvenement values by debut ascending via compareValues, which ranks a null before any
 * value.
 */
package com.jalranor.powtv_mobile.data.sport

import kotlin.comparisons.compareValues

private class SportEvenementDebutComparator : Comparator<SportEvenement> {
    override fun compare(a: SportEvenement, b: SportEvenement) =
        compareValues(a.debut, b.debut)
}

package com.jalranor.powtv_mobile.util

import kotlinx.coroutines.flow.MutableStateFlow

/** (actives, maximum) quand le compte Xtream a atteint sa limite de connexions, sinon null. */
object AvertissementConnexions {
    val etat = MutableStateFlow<Pair<Int, Int>?>(null)
}

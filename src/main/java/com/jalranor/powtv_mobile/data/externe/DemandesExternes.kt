package com.jalranor.powtv_mobile.data.externe

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Demandes venues de l'extérieur de l'app (carte « Watch Next » du launcher). */
object DemandesExternes {
    /** [type] : nom d'un StreamType (« SERIES », « MOVIE »…). */
    data class Reprise(val localId: Int?, val type: String?)

    private val _reprise = MutableStateFlow<Reprise?>(null)
    val reprise: StateFlow<Reprise?> = _reprise.asStateFlow()

    /** Lit les extras posés par PublieurWatchNext ; un intent sans eux ne change rien. */
    fun lire(intent: Intent?) {
        val extras = intent?.extras ?: return
        if (!extras.containsKey(CLE_LOCAL_ID) && !extras.containsKey(CLE_TYPE)) return
        _reprise.value = Reprise(
            localId = if (extras.containsKey(CLE_LOCAL_ID)) extras.getInt(CLE_LOCAL_ID) else null,
            type = extras.getString(CLE_TYPE),
        )
    }

    /** La demande est traitée ; une demande plus récente arrivée entre-temps reste en attente. */
    fun repriseTraitee(reprise: Reprise) {
        _reprise.compareAndSet(reprise, null)
    }

    private const val CLE_LOCAL_ID = "powtv.reprise.localId"
    private const val CLE_TYPE = "powtv.reprise.type"
}

package com.jalranor.powtv_mobile.data.externe

import com.jalranor.powtv_mobile.ui.viewmodel.ContinueWatchingUi

/** Destination externe des reprises visibles de l'accueil (launcher TV…). */
interface CibleReprises {
    suspend fun publier(reprises: List<ContinueWatchingUi>)
}

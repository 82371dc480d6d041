package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.model.StreamType

// Recommandations
data class SimilarUi(val localId: Int, val type: StreamType, val title: String, val posterUrl: String?, val backdropUrl: String?, val annee: Int? = null, val note: Double? = null, val saga: Boolean = false)

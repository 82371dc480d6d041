/*
 * Carries a TMDB series' rating, cast, similar series and videos, without a full details object.
 */
package com.jalranor.powtv_mobile.data.repository

import com.jalranor.powtv_mobile.data.model.TmdbCastMember
import com.jalranor.powtv_mobile.data.model.TmdbTv
import com.jalranor.powtv_mobile.data.model.TmdbVideo

/**
 * Only rating, cast and similar are required; videos, overview and dureeMin have defaults.
 */
data class TmdbTvLightBundle(
    val rating: Double?,
    val cast: List<TmdbCastMember>,
    val similar: List<TmdbTv>,
    val videos: List<TmdbVideo> = emptyList(),
    val overview: String? = null,
    val dureeMin: Int? = null // durée en minutes
)

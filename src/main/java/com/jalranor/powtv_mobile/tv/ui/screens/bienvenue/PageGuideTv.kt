package com.jalranor.powtv_mobile.tv.ui.screens.bienvenue

import androidx.annotation.StringRes

/**
 * Une page du guide : une illustration, un titre, un texte et une [note] optionnelle.
 */
internal data class PageGuideTv(
    val illustration: IllustrationGuide,
    @StringRes val titre: Int,
    @StringRes val texte: Int,
    @StringRes val note: Int? = null,
)

package com.jalranor.powtv_mobile.data.model

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/** Langue préférée pour rapprocher les titres : « FR » si l'app est en français, sinon « EN ». */
fun languePreferee(): String? {
    val locales = AppCompatDelegate.getApplicationLocales()
    val langue = if (!locales.isEmpty) locales[0]?.language else LocaleListCompat.getDefault()[0]?.language
    return if (langue.equals("fr", ignoreCase = true)) "FR" else "EN"
}

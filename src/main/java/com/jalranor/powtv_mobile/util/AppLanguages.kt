package com.jalranor.powtv_mobile.util

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Langue de l'interface choisie par l'utilisateur (balise BCP 47, ex. « fr »). */
object AppLanguages {
    suspend fun apply(tag: String) = withContext(Dispatchers.Main) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
    }
}

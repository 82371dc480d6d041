package com.jalranor.powtv_mobile.ui

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.ui.viewmodel.GuideAccueilViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.LanguageSelectViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Écrans du démarrage, par leurs ViewModels et les dépôts de l'appli. */
@RunWith(RobolectricTestRunner::class)
class ParcoursDemarrageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun store(nom: String) = PreferenceDataStoreFactory.create { File(context.filesDir, "$nom.preferences_pb") }

    /** Fait tourner le fil principal (viewModelScope) jusqu'à [condition], 20 s au plus. */
    private fun attendre(condition: () -> Boolean) {
        val fin = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < fin) { "délai dépassé" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun languageAndWelcomeGuideAreStoredAndNotAskedAgain() {
        val settings = SettingsRepository(store("settings"), store("session"))
        LanguageSelectViewModel(settings).confirm("fr")
        // La langue choisie, le guide est à montrer une fois.
        attendre { runBlocking { settings.isLanguageChosen() && !settings.isGuideSeen() } }

        var termine = false
        GuideAccueilViewModel(settings).terminer { termine = true }
        attendre { termine }
        assertTrue(runBlocking { settings.isLanguageChosen() && settings.isGuideSeen() })
    }
}
